/*
 * Defines the entity that holds the params serializer of each task launcher, plus ChangeScope
 * constructors for it and for the modifier serializer entity. Each constructor creates a new
 * entity and sets its unique key and its transient serializer in one step, since both attributes
 * are required.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class TaskLaunchParamsSerializerEntity(override val eid: EID) : Entity {

  companion object : EntityType<TaskLaunchParamsSerializerEntity>(TaskLaunchParamsSerializerEntity::class,
                                                                  ::TaskLaunchParamsSerializerEntity) {
    /**
     * Unique, so at most one params serializer entity exists per launcher id string.
     */
    val idAttr = requiredValue(
      "id",
      String.serializer(),
      Indexing.UNIQUE)

    internal val serializerAttr = requiredTransient<KSerializer<*>>("serializer")
  }

  val id:String by idAttr

  val serializer:KSerializer<*> by serializerAttr
}

/**
 * Only the launcher's string id is stored as the key, so two TaskLauncherId values with the same
 * id string claim the same unique slot.
 */
fun ChangeScope.TaskLaunchParamsSerializerEntity(id: TaskLauncherId<*>): TaskLaunchParamsSerializerEntity = new(TaskLaunchParamsSerializerEntity) {
  it[TaskLaunchParamsSerializerEntity.idAttr] = id.id
  it[TaskLaunchParamsSerializerEntity.serializerAttr] = id.serializer
}

fun ChangeScope.TaskLaunchModifierSerializerEntity(id: TaskLauncherModifier<*>, launcherId: TaskLauncherId<*>): TaskLaunchModifierSerializerEntity = new(TaskLaunchModifierSerializerEntity) {
  // The key pairs the modifier kind with the launcher's string id, in the same shape that
  // TaskLaunchModifierSerializerEntity.entity looks up.
  it[TaskLaunchModifierSerializerEntity.keyAttr] = id.kind to launcherId.id
  it[TaskLaunchModifierSerializerEntity.serializerAttr] = id.serializer
}
