// Stand-in for the host platform's v2 run API: launches, their steps (one per task) and the steps' typed params.
package fleet.common.run.api.v2

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.run.api.v2.internal.taskDescription
import fleet.common.user.UserEntity
import fleet.util.UID
import fleet.workspace.run.impl.v2.TaskLaunchModifierSerializerEntity
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class TaskIdentifier(val id: String)

/** One launch of a launch strategy, by [launchUid]. */
class LaunchEntity(override val eid: Int) : Entity {
  val launchUid: UID by launchUidAttr
  val initiator: UserEntity? by initiatorAttr

  /** The steps of this launch. */
  val steps: Set<LaunchStepEntity<*>> get() = entities(LaunchStepEntity.launchEntityAttr, this)

  companion object : EntityType<LaunchEntity>(LaunchEntity::class, ::LaunchEntity) {
    val launchUidAttr = requiredValue("launchUid", UID.serializer(), Indexing.UNIQUE)
    val initiatorAttr = optionalRef<UserEntity>("initiator")

    fun byLaunchUid(launchUid: UID): LaunchEntity? = entity(launchUidAttr, launchUid)
  }
}

/** One task of a launch; [T] is the type of its launcher's params. */
class LaunchStepEntity<T>(override val eid: Int) : Entity {
  val launchEntity: LaunchEntity by launchEntityAttr
  val taskIdentifier: TaskIdentifier by taskIdentifierAttr
  var status: RunNodeStatus by statusAttr
  val launchUid: UID get() = launchEntity.launchUid

  /** The step's params decoded with [serializer], each modifier's with the serializer registered for it. */
  @Suppress("UNCHECKED_CAST")
  fun taskParams(serializer: KSerializer<T>): TaskLauncherParams<T> {
    val description = taskDescription
    val modifiers = description.launcherModifiers.associate { modifier ->
      val modifierSerializer = requireNotNull(TaskLaunchModifierSerializerEntity.entity(modifier.modifierKind, description.launcherId)?.serializer) {
        "No modifier serializer for ${description.launcherId} and ${modifier.modifierKind} kind"
      } as KSerializer<Any?>
      modifier.modifierKind to Json.decodeFromJsonElement(modifierSerializer, modifier.modifierParams)
    }
    return TaskLauncherParams(Json.decodeFromJsonElement(serializer, description.params), modifiers)
  }

  companion object : EntityType<LaunchStepEntity<*>>(LaunchStepEntity::class, { LaunchStepEntity<Any?>(it) }) {
    val launchEntityAttr = requiredRef<LaunchEntity>("launchEntity", RefFlags.CASCADE_DELETE_BY)
    val taskIdentifierAttr = requiredValue("taskIdentifier", TaskIdentifier.serializer(), Indexing.INDEXED)
    val taskDescriptionAttr = requiredValue("taskDescription", SerializableTaskLaunchDescription.serializer())
    val statusAttr = requiredValue("status", RunNodeStatus.serializer())

    /** The steps of every launch that run the task [taskIdentifier]. */
    fun entities(taskIdentifier: TaskIdentifier): Set<LaunchStepEntity<*>> =
      com.jetbrains.rhizomedb.entities(taskIdentifierAttr, taskIdentifier)
  }
}

/** A step of [launchEntity] that runs the task of [description], running from the start. */
fun ChangeScope.LaunchStepEntity(launchEntity: LaunchEntity, description: SerializableTaskLaunchDescription): LaunchStepEntity<*> =
  new(LaunchStepEntity) {
    it[LaunchStepEntity.launchEntityAttr] = launchEntity
    it[LaunchStepEntity.taskIdentifierAttr] = description.taskId
    it[LaunchStepEntity.taskDescriptionAttr] = description
    it[LaunchStepEntity.statusAttr] = RunNodeStatus.Running
  }
