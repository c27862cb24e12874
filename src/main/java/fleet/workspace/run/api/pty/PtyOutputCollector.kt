package fleet.workspace.run.api.pty

import fleet.common.run.api.PtyCommand
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.AlacrittyControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * A collector is also the coroutine scope for work tied to one PTY output stream.
 */
interface PtyOutputCollector : CoroutineScope {
  val input: ReceiveChannel<AlacrittyControl>

  suspend fun sendCommand(update: PtyCommand)

  suspend fun sendProcessInfo(info: PtyProcessInfo)

  /**
   * A StateFlow always holds a current value, so readers get the latest process list at once.
   */
  val processInfo: StateFlow<List<PtyProcessInfo>>

  val ptyOutput: PtyOutput
}
