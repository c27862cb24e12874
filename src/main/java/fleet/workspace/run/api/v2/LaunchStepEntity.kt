/*
 * Gives a launch step its typed launcher params by finding the serializer registered for the
 * step's launcher id and decoding with it.
 */
package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.taskDescription
import fleet.workspace.run.impl.v2.TaskLaunchParamsSerializerEntity
import kotlinx.serialization.KSerializer

val <T> LaunchStepEntity<T>.taskParams: TaskLauncherParams<T>
  get() {
    // Fails with "No serializer" when no entity matches the launcher id or its serializer is null.
    val taskParamsSerializer = requireNotNull(
      entity(TaskLaunchParamsSerializerEntity.idAttr, taskDescription.launcherId)?.serializer
    ) { "No serializer" }
    @Suppress("UNCHECKED_CAST")
    return this.taskParams(taskParamsSerializer as KSerializer<T>)
  }
