package fleet.workspace.run.api.v2.internal

/**
 * Sealed, so implementations must live in this package and module.
 */
sealed interface PtyOutputPrinter {
  suspend fun appendStdout(message: String)

  suspend fun appendStderr(message: String)
}
