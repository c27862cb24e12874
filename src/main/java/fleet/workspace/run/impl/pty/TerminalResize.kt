/*
 * Launches one coroutine that observes ResizeTerminalSizeQuery for the subscriber as a flow, drops
 * null results and debounces the rest before handing each size to TerminalResizeCollector.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.queryAsFlow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal fun CoroutineScope.trackTerminalResize(parent: PtyOutputSubscriberEntity,
                                                terminal: Terminal,
                                                ttyConnector: FleetConnector,
                                                terminalDisplay: FleetTerminalDisplay) {
  launch {
    // With debounce(30), only a size followed by 30 ms without a newer one reaches the collector;
    // this@launch hands it the launched coroutine's scope.
    queryAsFlow { ResizeTerminalSizeQuery(parent)() }
      .filterNotNull()
      .debounce(30)
      .collect(TerminalResizeCollector(terminal, ttyConnector, this@launch, terminalDisplay))
  }
}
