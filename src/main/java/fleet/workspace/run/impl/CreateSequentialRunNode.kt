/*
 * Creates a sequential run node entity for a run task inside the change scope and returns it,
 * titled after the task.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.protocol.run.RunTask

internal class CreateSequentialRunNode(private val runTask: RunTask) : (ChangeScope) -> SequentialRunNodeEntity {
  override fun invoke(change: ChangeScope): SequentialRunNodeEntity =
    change.new(SequentialRunNodeEntity) {
      it[RunNodeEntity.titleAttr] = runTask.title
      // New nodes start as Running, and SequentialRunningTask waits until this status becomes
      // terminal.
      it[RunNodeEntity.statusAttr] = RunNodeStatus.Running
    }
}
