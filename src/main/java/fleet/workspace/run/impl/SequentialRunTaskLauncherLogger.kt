/*
 * Supplies the package logger, named after SequentialRunningTask.
 */
package fleet.workspace.run.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * lazy takes this object as its initializer, so the logger is built on first use.
 */
internal val logger: KLogger by lazy(SequentialRunTaskLauncherLogger)

internal object SequentialRunTaskLauncherLogger : () -> KLogger {
  override fun invoke(): KLogger {
    return KLoggers.logger(SequentialRunningTask::class)
  }
}
