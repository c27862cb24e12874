/*
 * Declares a contribution-point entity that maps a RunTask to another RunTask, tagged with an
 * indexed task type and an optional order number.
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
@Deprecated("Legacy run api. Equivalent in new api: TaskLauncherParamsFactory, taskLauncher or taskModifier, depending on the use-case")
interface RunTaskPreprocessor : Entity {
  val type: TaskType
    get() = getRequired(TypeAttr)

  val order: Int?
    get() = getOptional(OrderAttr)

  /**
   * Returns a RunTask rather than changing runTask in place, so any change has to be carried in
   * the returned value.
   */
  suspend fun preprocess(runTask: RunTask): RunTask


  companion object : Mixin<RunTaskPreprocessor>(RunTaskPreprocessor::class) {
    val TypeAttr: Required<TaskType> = requiredValue<TaskType>("type", TaskType.serializer(), Indexing.INDEXED)

    /**
     * Optional and unindexed; reading order yields null when it was never set.
     */
    val OrderAttr: Optional<Int> = optionalValue<Int>("order", Int.serializer())
  }
}
