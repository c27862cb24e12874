/*
 * Gives download code a two-method printer for stdout and stderr, and withPrinter runs a body in a
 * child coroutine scope bound to the current PTY output.
 */
package fleet.workspace.run.api.v2.internal

import fleet.workspace.run.api.v2.PtyOutputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

sealed interface PtyOutputPrinter {
  suspend fun appendStdout(message: String)

  suspend fun appendStderr(message: String)
}

suspend fun PtyOutputScope<*, *>.withPrinter(
  body: suspend CoroutineScope.(PtyOutputPrinter) -> Unit,
) {
  coroutineScope {
    // A new printer is created on each call, so its line counter starts from zero every time.
    body(PtyOutputPrinterImpl(this@withPrinter))
  }
}
