package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.entities

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.protocol.run.AlacrittyControl
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.TerminalOutputEntity
import fleet.workspace.run.impl.pty.terminalCommands

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

internal object TerminalOutputAttacher : OutputAttacher {
  override suspend fun attach(
    ptyOutputSubscriberEntity: PtyOutputSubscriberEntity,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<PtyCommand>>? {
    val terminalOutput = entities(TerminalOutputEntity.ptyOutputSubscriberEntityAttr, ptyOutputSubscriberEntity).firstOrNull() ?: return null
    return channelFlow {
      // Stdin goes to the process for as long as its output is collected and it runs: the stdin of a sequence is
      // shared by its children, and an ended child must leave it to the running one.
      val stdinJob = launch {
        val forwarding = launch {
          stdin.collect { command ->
            when (terminalOutput) {
              is PtyOutputEntity -> terminalOutput.input.send(command.data.bytes)
              is AlacrittyOutputEntity -> terminalOutput.process.control.send(AlacrittyControl.Input(command.data))
            }
          }
        }
        when (terminalOutput) {
          is PtyOutputEntity -> terminalOutput.execApiProcess.awaitExit()
          is AlacrittyOutputEntity -> terminalOutput.process.awaitTermination()
        }
        forwarding.cancel()
      }
      terminalOutput.terminalCommands(lastTimestamp).collect { send(it) }
      stdinJob.cancel()
    }
  }
}
