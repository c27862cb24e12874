/*
 * Declares a contribution-point entity that launches a RunTask and returns its RunOutput, keyed by
 * a task type stored on the entity.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getRequired

import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

@ContributionPoint
@Deprecated("Legacy run api. Equivalent in new api: taskLauncher")
interface RunTaskLauncher : Entity {
  val type: TaskType
    get() = getRequired(TypeAttr)

  suspend fun launch(runTask: RunTask): RunOutput


  companion object : Mixin<RunTaskLauncher>(RunTaskLauncher::class) {
    /**
     * Indexed, so launchers can be looked up by task type; the type getter reads it back with
     * getRequired.
     */
    val TypeAttr: Required<TaskType> = requiredValue<TaskType>("type", TaskType.serializer(), Indexing.INDEXED)
  }
}

@Deprecated("Legacy run api. In new api, any modifiers require explicit registration per task type.")
val ALL_RUN_CONFIGURATIONS: TaskType = TaskType("all")
