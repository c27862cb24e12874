package fleet.workspace.run.impl

import fleet.util.logging.KLoggers

internal object ExternalRunTask {
  val logger = KLoggers.logger(ExternalRunTask::class)
}
