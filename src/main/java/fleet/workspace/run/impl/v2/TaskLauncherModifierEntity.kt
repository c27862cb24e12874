/*
 * Holds launcher modifiers as database entities, each with a kind, an owning launcher id and a
 * suspend implementation. Lookup first pulls every modifier for a launcher id through the indexed
 * launcherId attribute, then narrows them to one kind.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.v2.TaskLauncherModifierKind
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.util.singleOrNullOrThrow
import fleet.workspace.run.api.v2.TaskLauncherScope
import kotlinx.serialization.builtins.serializer

internal class TaskLauncherModifierEntity(override val eid: EID) : Entity {

  val launcherId: String by launcherIdAttr

  /**
   * Called with the launch params, the modifier's own params typed only as Any?, and a next
   * callback that takes params.
   */
  val impl: suspend TaskLauncherScope<*>.(
    TaskLauncherParams<*>,
    Any?,
    suspend (TaskLauncherParams<*>) -> Unit,
  ) -> Unit by implAttr

  val kind: TaskLauncherModifierKind by kindAttr

  companion object : EntityType<TaskLauncherModifierEntity>(TaskLauncherModifierEntity::class, ::TaskLauncherModifierEntity) {

    /**
     * Indexed, though entity() filters on kind in memory after the launcherId lookup.
     */
    val kindAttr: Required<TaskLauncherModifierKind> = requiredValue("kind", TaskLauncherModifierKind.serializer(), Indexing.INDEXED)

    val launcherIdAttr: Required<String> = requiredValue("launcherId", String.serializer(), Indexing.INDEXED)

    /**
     * Same function type as impl, since impl reads its value from this attribute.
     */
    val implAttr: Required<
      suspend TaskLauncherScope<*>.(
        TaskLauncherParams<*>,
        Any?,
        suspend (TaskLauncherParams<*>) -> Unit,
      ) -> Unit,
      > = requiredTransient("impl")

    // Throws if more than one modifier of this kind is registered for the launcher
    fun entity(kind: TaskLauncherModifierKind, launcherId: String): TaskLauncherModifierEntity? =
      entities(launcherIdAttr, launcherId).singleOrNullOrThrow { it.kind == kind }
  }
}
