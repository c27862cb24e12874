/*
 * Applies each (columns, rows) pair to the terminal emulator and then the connector with the same
 * TermSize, then launches resizeTerminalSendUpdated on the supplied scope so emit returns without
 * waiting for it.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.Terminal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class TerminalResizeCollector(private val terminal: Terminal,
                              private val ttyConnector: FleetConnector,
                              private val scope: CoroutineScope,
                              private val terminalDisplay: FleetTerminalDisplay) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    val (columns, rows) = value
    // Pairs with a zero or negative side are ignored; others are raised to at least 10 by 3, so
    // (120, 2) becomes 120 columns by 3 rows.
    if (rows > 0 && columns > 0) {
      // Never shrink below a minimal usable size
      val newTermSize = TermSize(columns.coerceAtLeast(10), rows.coerceAtLeast(3))
      terminal.resize(newTermSize, RequestOrigin.User)
      ttyConnector.resize(newTermSize)
      scope.launch {
        resizeTerminalSendUpdated(terminalDisplay)
      }
    }
  }

}
