@file:JvmName("PtyOutputPrinterKt")

package fleet.workspace.run.api.v2.internal

import fleet.workspace.run.api.v2.PtyOutputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun PtyOutputScope<*, *>.withPrinter(
  body: suspend CoroutineScope.(PtyOutputPrinter) -> Unit,
) {
  // Waits for coroutines launched in body; a failure cancels the rest and rethrows.
  coroutineScope {
    body(PtyOutputPrinterImpl(this@withPrinter))
  }
}
