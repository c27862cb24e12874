/*
 * Declares a contribution-point entity that turns a RunTask and the RunOutput produced so far into
 * an OutputProcessingResult. Each entity is tagged with an indexed task type and an optional order
 * number.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired

import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

import kotlinx.serialization.builtins.serializer

@ContributionPoint
@Deprecated("Legacy run api. In new run api, raw output processing is impossible. For reading, use ptyOutputObserver")
interface RunTaskOutputProcessor : Entity {
  val type: TaskType
    get() = getRequired(TypeAttr)

  /**
   * Null when the entity has no order attribute, unlike type, which is read with getRequired.
   */
  val order: Int?
    get() = getOptional(OrderAttr)

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult


  companion object : Mixin<RunTaskOutputProcessor>(RunTaskOutputProcessor::class) {
    val TypeAttr: Required<TaskType> = requiredValue<TaskType>("type", TaskType.serializer(), Indexing.INDEXED)

    /**
     * Uses the built-in Int serializer; unlike TypeAttr, it is not indexed.
     */
    val OrderAttr: Optional<Int> = optionalValue<Int>("order", Int.serializer())
  }
}
