/*
 * Creates a terminal display sized from the entity, falling back to 80 by 40 when a size is unset,
 * and a connector for the entity's process. It then runs the emulator and the I/O forwarding as
 * two sibling coroutines, so the function returns only when both end, and a failure in either
 * cancels the other.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.TerminalMode
import com.jediterm.terminal.model.JediTerminal
import fleet.api.exec.ArrowKeysMode
import fleet.api.exec.KeypadMode
import fleet.util.async.unlimitedDispatcher
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun startTerminalWorkerBody(ptyOutputEntity: PtyOutputEntity): Unit = coroutineScope {
  val fleetTerminalDisplay = FleetTerminalDisplay(
    ptyOutputEntity.initialDisplayWidth ?: 80,
    ptyOutputEntity.initialDisplayHeight ?: 40,
  )
  val fleetConnector = FleetConnector(ptyOutputEntity.execApiProcess)

  launch {
    val jediTerminal = JediTerminal(
      fleetTerminalDisplay,
      fleetTerminalDisplay.terminalTextBuffer,
      fleetTerminalDisplay.styleState,
    )
    // The lambda reads the emulator's CursorKey mode on every call, so arrow-key encoding follows
    // mode switches made during the session.
    fleetTerminalDisplay.setArrowKeysModeProvider {
      if (jediTerminal.isModelEnabled(TerminalMode.CursorKey)) {
        ArrowKeysMode.APPLICATION
      }
      else {
        ArrowKeysMode.CURSOR
      }
    }
    // The keypad mode is read from the emulator's Keypad mode in the same way.
    fleetTerminalDisplay.setKeypadModeProvider {
      if (jediTerminal.isModelEnabled(TerminalMode.Keypad)) {
        KeypadMode.APPLICATION
      }
      else {
        KeypadMode.NUMERIC
      }
    }
    withContext(unlimitedDispatcher) {
      startEmulation(jediTerminal, fleetConnector, ptyOutputEntity, fleetTerminalDisplay)
    }
  }

  launch {
    startIOCoroutines(ptyOutputEntity, fleetConnector, fleetTerminalDisplay)
  }
}
