/*
 * Writes a task's status changes into the launch steps of the database, and keeps in volatile
 * fields whether finishing or finish has been called, so other threads can read them.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskIdentifier
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.Job

/**
 * Sets the status of the launch step found by launch uid and task identifier; a finished step keeps
 * its status.
 */
class StatusHandlerImpl(
  val launchUid: UID,
  val taskIdentifier: TaskIdentifier,
  val completionSignal: Job,
) : StatusHandler {
  @Volatile
  var finishingReason: FinishReason? = null
    private set

  @Volatile
  var isFinished: Boolean = false
    private set

  override suspend fun running() {
    setStatus(RunNodeStatus.Running)
  }

  override suspend fun suspended(reason: String) {
    setStatus(RunNodeStatus.Suspended(reason))
  }

  override suspend fun finishing(reason: FinishReason) {
    finishingReason = reason
    // Finishing writes the in-progress form of the reason's status; finish later writes the final
    // form.
    setStatus(reason.toRunNodeStatus(inProgress = true))
  }

  override suspend fun finish(reason: FinishReason) {
    // Set before the write, so it is true even if no step matched.
    isFinished = true
    setStatus(reason.toRunNodeStatus(inProgress = false))
  }

  private suspend fun setStatus(status: RunNodeStatus) {
    change {
      // The launch uid filter separates steps of the same task in other launches; steps already
      // terminal are skipped, so a late call cannot overwrite a finished status.
      LaunchStepEntity.entities(taskIdentifier)
        .filter { it.launchUid == launchUid && !it.status.isTerminal }
        .forEach { it[LaunchStepEntity.statusAttr] = status }
    }
  }
}
