/*
 * Feeds a producer channel with batches of terminal commands for one terminal output. For run node
 * outputs it first sends a process-launch notice. It then forwards everything that
 * terminalCommandsV2 yields from the history and screen flows, through TerminalCommandsCollector.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.waitForNotNull
import fleet.workspace.run.api.TerminalOutputEntity
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<List<PtyCommand>>.produceTerminalCommands(
  terminalOutput: TerminalOutputEntity,
  lastSeenHistoryTimestamp: TimeStamp,
) {
  // Run node outputs first announce the launched process once its info becomes available
  if (terminalOutput.ptyOutputSubscriberEntity is RunNodeEntity) {
    val info = waitForNotNull { TerminalCommandsProcessInfo(terminalOutput)() }
    // A missing pid is sent as 0, and the launch carries the caller's last seen history timestamp.
    send(listOf(PtyCommand.ProcessLaunched(info.commandLine, info.pid ?: 0, lastSeenHistoryTimestamp)))
  }
  terminalCommandsV2(
    historyFlow = terminalOutput.commandsFlow,
    screenFlow = terminalOutput.screenFlow,
    lastSeenHistoryTimestamp = lastSeenHistoryTimestamp,
  ).collect(TerminalCommandsCollector(this@produceTerminalCommands))
}
