/*
 * Wires one terminal's history and screen flows into a producer channel, with both steps sharing
 * lastSentUpdateScreen; history batching is called before screen collection starts.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal suspend inline fun CoroutineScope.terminalCommandsV2Block(
  lastSeenHistoryTimestamp: TimeStamp,
  lastSentUpdateScreen: MutableStateFlow<TimeStamp>,
  producerScope: ProducerScope<List<PtyCommand>>,
  historyFlow: MutableSharedFlow<PtyCommand>,
  screenFlow: MutableSharedFlow<PtyCommand.UpdateScreen>,
) {
  sendCommandsWithBatching(
    lastSeenHistoryTimestamp,
    lastSentUpdateScreen,
    producerScope,
    historyFlow,
  )
  // Launched rather than awaited, because screen collection never returns and ends only when this
  // scope is cancelled.
  launch {
    collectScreenUpdates(screenFlow, producerScope, lastSentUpdateScreen)
  }
}
