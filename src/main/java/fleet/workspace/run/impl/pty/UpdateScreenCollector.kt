/*
 * Forwards each screen update to the producer channel as a one-element batch and records its
 * timestamp as the last one sent.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class UpdateScreenCollector(
  private val producerScope: ProducerScope<List<PtyCommand>>,
  private val lastSentUpdateScreen: MutableStateFlow<TimeStamp>,
) : FlowCollector<PtyCommand.UpdateScreen> {
  override suspend fun emit(value: PtyCommand.UpdateScreen) {
    producerScope.send(listOf(value))
    // Recorded only after send returns, so it never runs ahead of the channel.
    lastSentUpdateScreen.value = value.timestamp
  }
}
