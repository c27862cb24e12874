@file:JvmName("TaskLaunchParamsSerializerEntityKt")

package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier

/**
 * The id attribute is unique, so creating a second entity for the same launcher id conflicts with
 * the existing one.
 */
fun ChangeScope.TaskLaunchParamsSerializerEntity(id: TaskLauncherId<*>): TaskLaunchParamsSerializerEntity = new(TaskLaunchParamsSerializerEntity) {
  it[TaskLaunchParamsSerializerEntity.idAttr] = id.id
  it[TaskLaunchParamsSerializerEntity.Companion.serializerAttr] = id.serializer
}

fun ChangeScope.TaskLaunchModifierSerializerEntity(id: TaskLauncherModifier<*>, launcherId: TaskLauncherId<*>): TaskLaunchModifierSerializerEntity = new(TaskLaunchModifierSerializerEntity) {
  // Uses the same kind-and-launcher-id pair that TaskLaunchModifierSerializerEntity.entity looks
  // up.
  it[TaskLaunchModifierSerializerEntity.keyAttr] = id.kind to launcherId.id
  it[TaskLaunchModifierSerializerEntity.Companion.serializerAttr] = id.serializer
}
