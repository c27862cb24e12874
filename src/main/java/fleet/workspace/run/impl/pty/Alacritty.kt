/*
 * For each Alacritty output entity, three concurrent workers run against its process. One turns
 * the process's PTY updates into timestamped PtyCommands through a PtyEmitter, rewriting
 * PowerShell output first when needed. One forwards the owner's terminal dimensions as resize
 * controls. One sends a clear-screen control when the owner's clear timestamp is positive. The
 * resize and clear workers both start from the entity's non-null ptyOutputSubscriberEntity, and
 * redrawPty keeps a history line counter and a timestamp that only grow across everything it
 * emits.
 */
package fleet.workspace.run.impl.pty

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.PtyCommand
import fleet.common.run.impl.PtyOwnerEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.queryAsFlow
import fleet.protocol.run.AlacrittyControl
import fleet.protocol.run.PtyUpdate
import fleet.rpc.client.durable
import fleet.rpc.core.util.map
import fleet.util.channels.consumeAll
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.impl.terminal.TerminalPwshLineTransformer
import fleet.workspace.run.impl.terminal.executionUnitComplete
import fleet.workspace.run.impl.terminal.stateUpdate
import kotlin.io.path.name
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import java.nio.file.Path

private val logger by lazy {
  KLoggers.logger(AlacrittyOutputEntity::class)
}

internal suspend fun startAlacrittyWorker() {
  // The three workers share one coroutineScope, so the block finishes only after all three finish,
  // and a failure in one cancels the other two.
  AlacrittyOutputEntity.launchOnEachEntity { alacritty ->
    durable {
      if (logger.isDebugEnabled) {
        logger.debug("starting alacritty workers ${alacritty.process.pid}")
      }
      coroutineScope {
        launch {
          redrawAlacrittyPty(alacritty)
        }
        launch {
          resizeAlacrittyPty(alacritty)
        }
        launch {
          clearPty(alacritty)
        }
      }
    }
  }
}

private suspend fun redrawAlacrittyPty(alacritty: AlacrittyOutputEntity) {
  // The PROGRAM value is cut down to its file name. A value that Path.of rejects becomes null,
  // then an empty string, and so leaves the output unchanged.
  val programName: String? = alacritty.process.meta["PROGRAM"]?.let {
    try {
      Path.of(it).name
    }
    catch (e: Exception) {
      null
    }
  }

  val ptyOutput = patchPwshOutputIfNeeded(programName ?: "", alacritty.process.ptyUpdates)

  val ptyEmitter = PtyEmitter.v1(alacritty)

  // Both counters start at zero. moveScreenToHistory runs only after redrawPty returns, which
  // happens once the update channel is closed.
  redrawPty(ptyEmitter, ptyOutput, 0, 0)
  moveScreenToHistory(alacritty.commandsFlow, alacritty.screenFlow)
}

fun patchPwshOutputIfNeeded(
  program: String,
  dirtyChannel: ReceiveChannel<PtyUpdate>,
): ReceiveChannel<PtyUpdate> {
  // The match is exact and case-sensitive on the file name, so "pwsh.exe" is rewritten but
  // "PWSH.EXE" is not.
  val needToTransform = program in listOf("powershell.exe", "pwsh.exe", "pwsh")
  return if (!needToTransform) {
    dirtyChannel
  } else {
    // PowerShell output is rewritten unless the alternate screen buffer is active
    var isAlternative = false
    // The helpers return a new transformer with each result, and that value replaces this
    // variable, so its state carries over from one update to the next.
    var transformer = TerminalPwshLineTransformer()
    dirtyChannel.map { ptyUpdate ->
      when (ptyUpdate) {
        is PtyUpdate.ExecutionUnitBegin -> {
          ptyUpdate
        }
        is PtyUpdate.ExecutionUnitComplete -> {
          if (!isAlternative) {
            val (newTransformer, update) = executionUnitComplete(transformer, ptyUpdate)
            transformer = newTransformer
            update
          } else {
            ptyUpdate
          }
        }
        is PtyUpdate.ShellInitialized -> {
          ptyUpdate
        }
        is PtyUpdate.StateUpdate -> {
          // The flag comes from each StateUpdate and also decides how the next
          // ExecutionUnitComplete is handled. A completion that arrives while the alternate screen
          // is active passes through unchanged.
          isAlternative = ptyUpdate.screenState.alternateScreen
          if (!isAlternative) {
            val (newTransformer, newUpdate) = stateUpdate(transformer, ptyUpdate)
            transformer = newTransformer
            newUpdate
          } else {
            ptyUpdate
          }
        }
      }
    }
  }
}

internal suspend fun redrawPty(
  emitter: PtyEmitter,
  updateChannel: ReceiveChannel<PtyUpdate>,
  initialLinesCount: Long,
  initialTimestamp: Long,
) {
  var timestamp = initialTimestamp
  var linesCount = initialLinesCount
  consumeAll(updateChannel) {
    while (true) {
      // true once the channel is closed
      val closed = select<Boolean> {
        updateChannel.onReceiveCatching { result ->
          if (result.isClosed) {
            return@onReceiveCatching true
          }
          when (val ptyUpdate = result.getOrThrow()) {
            is PtyUpdate.StateUpdate -> {
              val state = ptyUpdate.screenState
              // History rows are appended before the screen update, so both counters rise once per
              // row. With initialLinesCount = 0 and initialTimestamp = 0, two history rows give
              // AppendHistory(row, 1, 1), AppendHistory(row, 2, 2), then UpdateScreen at timestamp
              // 3.
              for (line in ptyUpdate.history) {
                linesCount++
                timestamp++
                emitter.emit(PtyCommand.AppendHistory(line, linesCount, timestamp))
              }
              timestamp++
              emitter.emit(PtyCommand.UpdateScreen(state, timestamp))
            }
            is PtyUpdate.ShellInitialized -> {
            }
            is PtyUpdate.ExecutionUnitBegin -> {
              // Even a begin marker uses up one timestamp, so timestamps stay strictly increasing
              // across every kind of command.
              val command = ptyUpdate.command
              timestamp++
              emitter.emit(PtyCommand.ExecutionUnitBegin(command, timestamp))
            }
            is PtyUpdate.ExecutionUnitComplete -> {
              // The first historyLines rows of the grid become history. For example, a 5-row grid
              // with historyLines 2 appends rows 0 and 1 as history and sends rows 2 to 4 as the
              // completion grid.
              for (historyLine in ptyUpdate.grid.subList(0, ptyUpdate.historyLines)) {
                linesCount++
                timestamp++
                emitter.emit(PtyCommand.AppendHistory(historyLine, linesCount, timestamp))
              }
              val grid = ptyUpdate.grid.drop(ptyUpdate.historyLines)
              timestamp++
              emitter.emit(PtyCommand.ExecutionUnitComplete(
                grid = grid,
                exitCode = ptyUpdate.exitCode,
                elapsedTime = ptyUpdate.elapsedTime,
                workingDirectory = ptyUpdate.workingDirectory,
                timestamp = timestamp,
                errorChunks = emptyList(),
              ))
            }
          }
          // Returning false tells the loop below that the channel is still open, so it keeps
          // receiving.
          false
        }
      }
      if (closed) {
        break
      }
    }
  }
}

suspend fun resizeAlacrittyPty(alacritty: AlacrittyOutputEntity) {
  queryAsFlow { alacritty.ptyOutputSubscriberEntity }.filterNotNull().collect { parent ->
    supervisorScope {
      launch {
        // Only the first pty entity of the parent is used, and having none yields null, which
        // filterNotNull drops. debounce(30) keeps just the last size from a burst of changes less
        // than 30 ms apart.
        queryAsFlow {
          entities(PtyOwnerEntity.ptyAttr, parent).toList()
            .takeIf { it.isNotEmpty() }
            ?.map { TermDimensions(it.columns, it.rows) }
            ?.first()
        }.filterNotNull().debounce(30).collect { termDimensions ->
          if (termDimensions.columns > 0 && termDimensions.rows > 0) {
            // Sizes with zero or negative columns or rows are skipped entirely. Positive sizes are
            // raised to at least 10 columns and 3 rows, so 5x2 is sent as 10x3.
            alacritty.process.control.send(AlacrittyControl.Resize(
              columns = termDimensions.columns.coerceAtLeast(10),
              rows = termDimensions.rows.coerceAtLeast(3)
            ))
          }
        }
      }
    }
  }
}

private suspend fun clearPty(alacritty: AlacrittyOutputEntity) {
  queryAsFlow { alacritty.ptyOutputSubscriberEntity }.filterNotNull().collect { parent ->
    supervisorScope {
      launch {
        queryAsFlow {
          // A missing owner or a null clear timestamp maps to 0, which the filter drops. Each
          // positive value the flow emits sends one ClearScreen control.
          entity(PtyOwnerEntity.ptyAttr, parent)?.clearTimestamp ?: 0L
        }.filter { x -> x > 0 }.collect {
          alacritty.process.control.send(AlacrittyControl.ClearScreen)
        }
      }
    }
  }
}
