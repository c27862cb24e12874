/*
 * Passes the output entity, connector, display and terminal in that order to resizeTerminal and
 * suspends until it returns, adding no logic of its own.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal

import fleet.workspace.run.api.PtyOutputEntity

internal suspend fun performResize(parent: PtyOutputEntity,
                                   ttyConnector: FleetConnector,
                                   terminalDisplay: FleetTerminalDisplay,
                                   terminal: Terminal) {
  resizeTerminal(parent,ttyConnector,terminalDisplay, terminal )
}
