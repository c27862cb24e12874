package fleet.workspace.run.api.v2.internal

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds only a logger, created when the object is first accessed.
 */
internal object DownloadModifier {
  val logger: KLogger = KLoggers.logger(DownloadModifier::class)
}
