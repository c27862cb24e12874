package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BatchingCommandCollector(private val lastSeenHistoryTimestamp: Long,
                               private val lastSentUpdateScreen: MutableStateFlow<Long>,
                               private val buffer: Channel<PtyCommand>) : FlowCollector<PtyCommand> {
  /**
   * Emit suspends until the screen catches up, which holds back later commands in order.
   */
  override suspend fun emit(value: PtyCommand) {
    // Entries at or before lastSeenHistoryTimestamp are skipped.
    if (value.timestamp > lastSeenHistoryTimestamp) {
      // Wait until a screen update at least as recent as this entry has been sent
      lastSentUpdateScreen.first { it >= value.timestamp }
      buffer.send(value)
    }
  }

}
