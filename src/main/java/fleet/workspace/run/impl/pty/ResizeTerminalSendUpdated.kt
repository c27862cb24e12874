/*
 * Pushes the display's updated state under its lock, on the IO dispatcher.
 */
package fleet.workspace.run.impl.pty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resizeTerminalSendUpdated(terminalDisplay: FleetTerminalDisplay): Unit = withContext(Dispatchers.IO) {
  terminalDisplay.sendUpdatedStateWithLock()
}
