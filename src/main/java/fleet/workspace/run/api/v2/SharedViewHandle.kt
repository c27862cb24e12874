package fleet.workspace.run.api.v2

/**
 * Both methods also return once the request entity is deleted.
 */
sealed interface SharedViewHandle {

  /**
   * suspend till the view request no longer exists
   */
  suspend fun join()

  /**
   * suspend till the view is active or the view request no longer exists
   */
  suspend fun await()
}
