/*
 * Declares a deprecated contribution point of the legacy run API: an entity with this mixin is
 * registered for a task type, optionally with an order, and supplies a suspend hook for a finished
 * task's run node.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired

import fleet.common.run.api.RunNodeEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

import kotlinx.serialization.builtins.serializer

@ContributionPoint
@Deprecated("Legacy run api.")
interface RunTaskCompletionProcessor : Entity {
  val type: TaskType
    get() = getRequired(typeAttr)

  val order: Int?
    get() = getOptional(orderAttr)

  /**
   * Runs once the task's run node has reached a terminal status and its output processors are done.
   */
  suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity)


  companion object : Mixin<RunTaskCompletionProcessor>(RunTaskCompletionProcessor::class) {
    // Indexed so processors can be looked up by task type.
    val typeAttr: Required<TaskType> = requiredValue<TaskType>("type", TaskType.serializer(), Indexing.INDEXED)

    val orderAttr: Optional<Int> = optionalValue<Int>("order", Int.serializer())
  }
}
