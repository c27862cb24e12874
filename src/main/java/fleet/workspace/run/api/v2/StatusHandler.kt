package fleet.workspace.run.api.v2

/**
 * Implemented with the launch uid, task identifier and completion signal of the owning launcher
 * scope.
 */
sealed interface StatusHandler {
  /**
   * indicate that task transitioned to running state
   */
  suspend fun running()

  /**
   * indicate that task transitioned to suspended state (with a reason)
   */
  suspend fun suspended(reason: String)

  /**
   * indicate that task is going to be finished (pass the reason of finish)
   */
  suspend fun finishing(reason: FinishReason)

  /**
   * indicate that task finished
   */
  suspend fun finish(reason: FinishReason)
}
