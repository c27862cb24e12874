package fleet.workspace.run.api.v2

import fleet.common.run.api.PtyCommand
import fleet.workspace.run.api.pty.PtyOutputCollector
import fleet.workspace.run.api.pty.PtyOutputCollectorImpl

import kotlinx.coroutines.channels.SendChannel

internal class TaskPtyOutputCollectorImpl(
  private val sink: SendChannel<PtyCommand>,
  private val collector: PtyOutputCollectorImpl,
) : PtyOutputCollector by collector {
  override suspend fun sendCommand(update: PtyCommand) {
    collector.sendCommand(update)
    // The sink drops its oldest commands when full and is closed once the task body ends, so this
    // never suspends and a failed send is ignored.
    sink.trySend(update)
  }
}
