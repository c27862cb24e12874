/*
 * Waits until a single run node reaches a terminal status, then lets any still-active output
 * processor jobs finish, then runs the completion processors. The processors registered for the
 * task's type run first, followed by those registered for all run configurations.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTerminal
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunTaskCompletionProcessor
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal class SingleRunningTask(override val runTask: RunTask, override val runNodeEntity: RunNodeEntity, private val outputProcessorJobs: List<Job>) : RunningTask {
  override suspend fun waitForTaskAndComplete() {
    logger.debug { "Waiting for ${runNodeEntity.title}" }
    // Suspends until the entity's status is terminal, so no later step runs while the task is
    // still going.
    waitFor { runNodeEntity.status.isTerminal }
    logger.debug { "${runNodeEntity.title} has been finished with ${runNodeEntity.status}" }
    // The output jobs are joined before any completion processor starts, so processors begin only
    // after every output job has ended.
    if (outputProcessorJobs.any { it.isActive }) {
      logger.debug { "Waiting for output processors of ${runNodeEntity.title} to complete" }
      outputProcessorJobs.joinAll()
    }
    // processors for the task type run first, then the ones registered for all run configurations
    (entities(RunTaskCompletionProcessor.typeAttr, runTask.type).sortedBy { it.order ?: 0 }
      + entities(RunTaskCompletionProcessor.typeAttr, ALL_RUN_CONFIGURATIONS).sortedBy { it.order ?: 0 }).forEach { runTaskCompletionProcessor ->
      logger.debug { "Running $runTaskCompletionProcessor for ${runTask.type} $runNodeEntity" }
      // Processors run one at a time and in order. A null order counts as 0, so a processor with
      // order -1 runs before an unordered one.
      runTaskCompletionProcessor.process(runTask = runTask, runNodeEntity = runNodeEntity)
    }
  }
}
