package fleet.workspace.run.api.v2

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds the logger for the parallel-run launcher modifier.
 */
internal object AllowParallelRun {
  val logger: KLogger = KLoggers.logger(AllowParallelRun::class)
}
