/*
 * Passes the output entity, display and terminal unchanged to clearTerminal and suspends until it
 * returns, adding no logic of its own.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal

import fleet.workspace.run.api.PtyOutputEntity

internal suspend fun performClear(parent: PtyOutputEntity,
                                  terminalDisplay: FleetTerminalDisplay,
                                  terminal: Terminal) {
  clearTerminal(parent, terminalDisplay, terminal)
}
