package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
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
  val updateChannel = fleetTerminalDisplay.ptyUpdatesChannel
  // Forward screen updates and user input until both channels are consumed
  consumeAllAndSelect(updateChannel, input) {
    // History lines go to the commands flow, then the screen, each with a rising timestamp.
    updateChannel.onReceive { update ->
      for (line in update.history) {
        linesCount++
        timestamp++
        ptyOutputEntity.commandsFlow.emit(PtyCommand.AppendHistory(line, linesCount, timestamp))
      }
      timestamp++
      ptyOutputEntity.screenFlow.emit(PtyCommand.UpdateScreen(update.screenState, timestamp))
    }
    input.onReceive { byteArray ->
      fleetConnector.send(byteArray)
    }
  }
  // This runs only after the select loop above has returned, so no further screen updates follow.
  moveScreenToHistory(ptyOutputEntity.commandsFlow, ptyOutputEntity.screenFlow)
}
