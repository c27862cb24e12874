/*
 * Describes how a task finished, either with an exit status or with a thrown error; Aborted and
 * Succeed are preset exit values.
 */
package fleet.workspace.run.api.v2

import fleet.api.ExitStatus

sealed interface FinishReason {
  data class Exit(
    val exitStatus: ExitStatus,
  ) : FinishReason

  data class Error(
    val reason: Throwable,
  ) : FinishReason

  companion object {
    val Aborted: FinishReason = Exit(ExitStatus.Aborted)
    val Succeed: FinishReason = Exit(ExitStatus.ExitCode(0))
  }
}
