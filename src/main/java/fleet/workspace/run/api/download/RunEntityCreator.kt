/*
 * Creates a run node titled after the task, registers progress output defaults for it with
 * withDefaultPart, and returns the node.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.RunNodeEntity
import fleet.protocol.run.RunTask

internal class RunEntityCreator(private val runTask: RunTask) : (ChangeScope) -> RunNodeEntity {
  override fun invoke(changeScope: ChangeScope): RunNodeEntity {
    val runEntity = changeScope.RunNodeEntity(runTask.title)
    changeScope.withDefaultPart(2, ProgressOutputDefaults(runEntity))
    return runEntity
  }
}
