/*
 * Runs a terminal worker for each PtyOutputEntity and exposes terminal output to clients as flows
 * of PtyCommand lists. In the batching path, one coroutine collects history commands into a
 * bounded channel and another drains that channel, sending everything queued at that moment as a
 * single list. moveScreenToHistory turns the current screen into numbered history lines and then
 * publishes an empty screen. The remaining helpers run I/O, emulation, clearing and resizing
 * inside coroutine scopes, so each returns only once the work it starts has finished.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal
import fleet.api.exec.Line
import fleet.common.run.api.PtyCommand
import fleet.kernel.launchOnEachEntity
import fleet.kernel.queryAsFlow
import fleet.kernel.withEntities
import fleet.rpc.client.durable
import fleet.util.channels.use
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.TerminalOutputEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterNotNull

public suspend fun startTerminalWorker() {
  // The worker body runs once for each PtyOutputEntity, wrapped in durable.
  PtyOutputEntity.launchOnEachEntity { terminalData ->
    durable {
      startTerminalWorkerBody(terminalData)
    }
  }
}

public fun TerminalOutputEntity.terminalCommands(lastSeenHistoryTimestamp: Long = -1): Flow<List<PtyCommand>> = channelFlow {
  withEntities(this@terminalCommands) {
    // The producer runs inside withEntities for this entity, and the timestamp is passed through
    // unchanged.
    this@channelFlow.produceTerminalCommands(this@terminalCommands, lastSeenHistoryTimestamp)
  }
}

public fun terminalCommandsV2(historyFlow: MutableSharedFlow<PtyCommand>, screenFlow: MutableSharedFlow<PtyCommand.UpdateScreen>, lastSeenHistoryTimestamp:Long = -1): Flow<List<PtyCommand>> = channelFlow {
  val lastSentUpdateScreen = MutableStateFlow(-1L)
  // channelFlow completes only after every coroutine launched inside this scope has finished.
  coroutineScope {
    // history and updateScreen get joined by keeping track of last UpdateScreen already emitted and only emitting newer updates
    terminalCommandsV2Block(lastSeenHistoryTimestamp, lastSentUpdateScreen, this@channelFlow, historyFlow, screenFlow)
  }
}

public fun CoroutineScope.sendCommandsWithBatching(lastSeenHistoryTimestamp: Long, lastSentUpdateScreen: MutableStateFlow<Long>, producerScope: ProducerScope<List<PtyCommand>>, history: SharedFlow<PtyCommand>) {
  // Once 1024 commands are queued, sending into the channel suspends, which holds back collection
  // of history until the sender catches up.
  val channel = Channel<PtyCommand>(1024)
  launch {
    channel.use { channel ->
      history.collect { command ->
        BatchingCommandCollector(lastSeenHistoryTimestamp, lastSentUpdateScreen, channel).emit(command)
      }
    }
  }
  launch {
    // consume cancels the channel when this loop ends, including by break or failure.
    channel.consume {
      while (true) {
        // This suspends until one command arrives; a failed result means the channel is closed,
        // which ends the loop.
        val receiveResult = channel.receiveCatching()
        if (receiveResult.isSuccess) {
          val batch = mutableListOf(receiveResult.getOrThrow())
          // tryReceive never suspends, so the batch holds the first command plus whatever was
          // already buffered. For example, if three commands are queued, a single list of three is
          // sent.
          var nextCommand: PtyCommand? = channel.tryReceive().getOrNull()
          while (nextCommand != null) {
            batch.add(nextCommand)
            nextCommand = channel.tryReceive().getOrNull()
          }
          // While this send waits on a slow consumer, new commands keep queuing and go into the
          // next batch.
          producerScope.send(batch)
        }
        else {
          break
        }
      }
    }
  }
}

internal suspend fun startIOCoroutines(terminalData: PtyOutputEntity, connector: FleetConnector, terminalDisplay: FleetTerminalDisplay) {
  coroutineScope {
    val input = terminalData.input
    launch {
      startIOCoroutinesBody(terminalDisplay, input, terminalData, connector)
    }
  }
}

public suspend fun moveScreenToHistory(historyFlow: MutableSharedFlow<PtyCommand>, screenFlow:MutableSharedFlow<PtyCommand.UpdateScreen>) {
  // When the replay cache holds no screen, there is nothing to move.
  val lastUpdateScreen = screenFlow.replayCache.lastOrNull() ?: return
  val lastHistory = historyFlow.replayCache.filterIsInstance<PtyCommand.AppendHistory>().lastOrNull()
  var lineNumber = lastHistory?.lineNumber ?: 0L
  var timestamp = lastHistory?.timestamp ?: 0L
  val screen = lastUpdateScreen.screen
  screen.lines.forEach {line ->
    lineNumber += 1
    timestamp += 1
    historyFlow.emit(PtyCommand.AppendHistory(line,lineNumber,timestamp))
  }
  // The old screen is dropped from replay, so new subscribers see only the empty screen that
  // follows.
  screenFlow.resetReplayCache()
  screenFlow.emit(PtyCommand.UpdateScreen(
    screen.copy(lines = emptyList<Line>(),
                cursorRow = 0,
                cursorColumn = 0,
                color = 0,
                scrollShift = 0,
                alternateScreen = false,
                cursorVisible = null),
    timestamp + 1
  ))
}

internal suspend fun startEmulation(terminal: Terminal, fleetConnector: FleetConnector, terminalDataEntity: PtyOutputEntity, fleetTerminalDisplay: FleetTerminalDisplay) : Unit  = coroutineScope {

  startEmulationBody(fleetConnector, terminal, fleetTerminalDisplay, terminalDataEntity)
}

internal suspend fun clearTerminal(terminalData: PtyOutputEntity, terminalDisplay: FleetTerminalDisplay, terminal: Terminal): Unit {
  // collect handles subscriber entities one at a time, so the next entity is processed only after
  // this supervisorScope's children complete.
  queryAsFlow { terminalData.ptyOutputSubscriberEntity }.filterNotNull().collect { ptyOutputSubscriberEntity ->
    supervisorScope {
      launchClearTerminal(ptyOutputSubscriberEntity, terminalDisplay, terminal)
    }
  }
}

internal suspend fun resizeTerminal(
  terminalData: PtyOutputEntity,
  ttyConnector: FleetConnector,
  terminalDisplay: FleetTerminalDisplay,
  terminal: Terminal,
) {
  // This uses the same pattern as clearTerminal, with resize tracking run for each non-null
  // subscriber entity in turn.
  queryAsFlow { terminalData.ptyOutputSubscriberEntity }.filterNotNull().collect {ptyOutputSubscriberEntity ->
    supervisorScope {
      trackTerminalResize(ptyOutputSubscriberEntity, terminal, ttyConnector, terminalDisplay)
    }
  }
}
