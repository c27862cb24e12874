package fleet.workspace.run.api

import fleet.util.logging.KLoggers

/**
 * Holds a logger named after this object and nothing else.
 */
@Suppress("unused")
private object ProcessLauncher {
  val logger = KLoggers.logger(ProcessLauncher::class)
}
