/*
 * Database entity that holds a task launcher under a unique string id; the launcher is a
 * suspending function kept as a transient attribute and called with a launcher scope and its
 * params.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.common.run.api.v2.TaskLauncherParams
import fleet.workspace.run.api.v2.TaskLauncherScope

import kotlinx.serialization.builtins.serializer

class TaskLauncherEntity(override val eid: EID) : Entity {

  companion object : EntityType<TaskLauncherEntity>(TaskLauncherEntity::class, ::TaskLauncherEntity) {

    /**
     * Unique, so at most one launcher entity exists per id.
     */
    val idAttr = requiredValue(
      "id",
      String.serializer(),
      Indexing.UNIQUE)

    val launcherAttr = requiredTransient<suspend (TaskLauncherScope<*>, TaskLauncherParams<*>) -> Unit>(
      "launcher",
    )
  }

  val launcher: suspend (TaskLauncherScope<*>, TaskLauncherParams<*>) -> Unit by launcherAttr
}
