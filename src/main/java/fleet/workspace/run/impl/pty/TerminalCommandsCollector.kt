/*
 * Adapts a producer scope to a flow collector: each emitted command list is sent to its channel,
 * suspending while the channel is full.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class TerminalCommandsCollector(private val producerScope: ProducerScope<List<PtyCommand>>) : FlowCollector<List<PtyCommand>>{
  override suspend fun emit(value: List<PtyCommand>) {
    producerScope.send(value)
  }
}
