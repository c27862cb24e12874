/*
 * Wraps a run task and its node, and suspends until the node's status becomes terminal, logging at
 * debug level before and after the wait.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.isTerminal
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask

/**
 * Waits until the run node of a task reaches a terminal status
 */
class SequentialRunningTask(override val runTask: RunTask, override val runNodeEntity: SequentialRunNodeEntity) : RunningTask {

  override suspend fun waitForTaskAndComplete() {
    // The check skips building the message string when debug logging is off.
    if (logger.isDebugEnabled) {
      logger.debug("Waiting for ${runNodeEntity.title}")
    }
    // waitFor suspends until the node's status is terminal.
    waitFor {
      runNodeEntity.status.isTerminal
    }
    if (logger.isDebugEnabled) {
      logger.debug("${runNodeEntity.title} has been finished with ${runNodeEntity.status}")
    }
  }
}
