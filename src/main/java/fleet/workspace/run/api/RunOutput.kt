package fleet.workspace.run.api

import fleet.api.ExitStatus
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.AlacrittyProcess

/**
 * What a launcher started: its run node and, for a program run in a terminal by the host's Alacritty service, the
 * process whose output the output publishers turn into an output entity.
 */
data class RunOutput(
  val runNodeEntity: RunNodeEntity,
  val alacrittyProcess: AlacrittyProcess? = null,
)

/**
 * A run node that ran nothing: it is already finished and its output is [message].
 */
fun SharedChangeScope.DeadRunOutput(title: String, message: String): RunOutput {
  val runNodeEntity = RunNodeEntity(title)
  StandardOutputEntity(runNodeEntity).appendStderr(message)
  runNodeEntity[RunNodeEntity.statusAttr] = RunNodeStatus.Finished(ExitStatus.Other)
  return RunOutput(runNodeEntity)
}
