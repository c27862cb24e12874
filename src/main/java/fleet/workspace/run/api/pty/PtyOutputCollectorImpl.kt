/*
 * Adapts a PtyOutputEntity to a PtyOutputCollector: its input channel and pty output come from the
 * entity, screen updates go to the entity's screen flow and all other commands to its command
 * flow, and process infos collect in a read-only state flow.
 */
package fleet.workspace.run.api.pty

import fleet.common.run.api.PtyCommand
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.AlacrittyControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class PtyOutputCollectorImpl(
  private val entity: PtyOutputEntity,
  scope: CoroutineScope,
) : PtyOutputCollector, CoroutineScope by scope {
  override val input: ReceiveChannel<AlacrittyControl> = entity.input

  override val ptyOutput: PtyOutput = entity.ptyOutput

  private val processInfoState = MutableStateFlow<List<PtyProcessInfo>>(emptyList())

  override val processInfo: StateFlow<List<PtyProcessInfo>> = processInfoState.asStateFlow()

  override suspend fun sendCommand(update: PtyCommand) {
    when (update) {
      is PtyCommand.UpdateScreen -> entity.screenFlow.emit(update)
      else -> entity.commandsFlow.emit(update)
    }
    // The next exec into this output starts counting from here.
    entity.lastTimestamp.update { maxOf(it, update.timestamp) }
  }

  override suspend fun sendProcessInfo(info: PtyProcessInfo) {
    // Each info is appended; the list only grows.
    processInfoState.update { it + info }
  }
}
