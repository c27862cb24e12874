package fleet.workspace.run.impl.pty

import fleet.util.channels.consumeAllAndSelect
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.channels.Channel

internal suspend fun startIOCoroutinesBody(
  fleetTerminalDisplay: FleetTerminalDisplay,
  input: Channel<ByteArray>,
  ptyOutputEntity: PtyOutputEntity,
  fleetConnector: FleetConnector,
): Unit {
  var timestamp = 0L
  var linesCount = 0L
  var lastUpdateScreen: Any? = null
  val updateChannel = fleetTerminalDisplay.ptyUpdatesChannel
  // Forward screen updates and user input until both channels are consumed
  consumeAllAndSelect(updateChannel, input) {
    // Each update counts as one line and stamps the time it arrived.
    updateChannel.onReceive { update ->
      linesCount++
      timestamp = System.currentTimeMillis()
      lastUpdateScreen = update
      ptyOutputEntity.screenFlow.emit(update)
    }
    input.onReceive { byteArray ->
      fleetConnector.send(byteArray)
    }
  }
  val commandsFlow = ptyOutputEntity.commandsFlow
  val screenFlow = ptyOutputEntity.screenFlow
  // This runs only after the select loop above has returned, so no further screen updates follow.
  moveScreenToHistory(commandsFlow, screenFlow)
}
