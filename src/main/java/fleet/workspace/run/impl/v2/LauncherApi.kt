/*
 * Rebuilds runnable launch strategies from their serialized form, using launchers, parameter
 * serializers and modifier implementations stored as database entities keyed by launcher id and
 * modifier kind. decode walks the strategy tree recursively and passes each task description to
 * decodeParams, which decodes the JSON parameters with the registered serializer. The two
 * ChangeScope builders store launchers and modifiers with their generic types erased, and
 * decodeParams casts them back. Those entities must exist before decoding, or decodeParams throws
 * IllegalArgumentException.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.workspace.run.api.v2.TaskLauncherScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

@Suppress("UNCHECKED_CAST")
private fun decodeParams(description: SerializableTaskLaunchDescription): TaskLauncherWithParams<Any?> {
  // A missing launcher makes the whole decode fail with IllegalArgumentException instead of
  // skipping the task.
  val launcher = entity(TaskLauncherEntity.idAttr, description.launcherId)?.launcher ?: throw IllegalArgumentException("No launcher ${description.launcherId}")
  // The serializer lives in its own entity, separate from the launcher entity, so a launcher needs
  // both registrations before it can be decoded.
  val launcherParamsSerializer: KSerializer<Any?> = entity(TaskLaunchParamsSerializerEntity.idAttr, description.launcherId)?.serializer as KSerializer<Any?>? ?: throw IllegalArgumentException("No serializer for ${description.launcherId}")
  val params = Json.decodeFromJsonElement(launcherParamsSerializer, description.params)
  // The typed id is rebuilt by pairing the stored id string with the serializer that was just
  // found.
  val launcherId = TaskLauncherId(description.launcherId, launcherParamsSerializer)

  val launcherModifiers = mutableListOf<TaskModifierWithParams<Any?>>()
  // Modifiers are decoded in the order the description lists them, and that order is kept in the
  // result; an empty list yields no modifiers.
  description.launcherModifiers.forEach { launcherModifier ->
    val modifierLauncherImpl = (TaskLauncherModifierEntity.entity(launcherModifier.modifierKind, description.launcherId)?.impl ?: throw IllegalArgumentException("No modifier launcher for ${description.launcherId} and ${launcherModifier.modifierKind} kind"))
      as suspend TaskLauncherScope<*>.(TaskLauncherParams<*>, Any?, nextLauncher: suspend (TaskLauncherParams<*>) -> Unit) -> Unit
    // As with the implementation above, lookup matches kind and launcher id together, so the same
    // kind registered only for another launcher is not found.
    val modifierParamsSerializer: KSerializer<Any?> = TaskLaunchModifierSerializerEntity.entity(launcherModifier.modifierKind, description.launcherId)?.serializer as KSerializer<Any?>? ?: throw IllegalArgumentException("No modifier serializer for ${description.launcherId} and ${launcherModifier.modifierKind} kind")
    val modifierParams = Json.decodeFromJsonElement(modifierParamsSerializer, launcherModifier.modifierParams)
    val id = TaskLauncherModifier(launcherModifier.modifierKind, modifierParamsSerializer)
    launcherModifiers.add(TaskModifierWithParams(id, modifierParams, modifierLauncherImpl))
  }

  return TaskLauncherWithParams(description.taskId, launcherId, params, launcher, launcherModifiers)
}

internal fun decode(strategy: SerializableLaunchStrategy): LaunchStrategyWithLauncher =
  when (strategy) {
    is SerializableLaunchStrategy.InParallel -> {
      val tasks = strategy.tasks.map { description ->
        decodeParams(description)
      }
      // Child strategies are decoded by the same function, so the result nests exactly as deep as
      // the serialized tree.
      val childStrategies = strategy.childStrategies.map { childStrategy ->
        decode(childStrategy)
      }
      LaunchStrategyWithLauncher.InParallel(tasks, childStrategies)
    }
    is SerializableLaunchStrategy.Sequentially -> {
      val tasks = strategy.tasks.map { description ->
        decodeParams(description)
      }
      val childStrategies = strategy.childStrategies.map { childStrategy ->
        decode(childStrategy)
      }
      // This branch matches the parallel one except for the wrapper type it builds.
      LaunchStrategyWithLauncher.Sequentially(tasks, childStrategies)
    }
  }

@Suppress("UNCHECKED_CAST")
fun <L> ChangeScope.TaskLauncherEntity(id: TaskLauncherId<L>, taskLauncher: suspend TaskLauncherScope<L>.(TaskLauncherParams<L>) -> Unit): TaskLauncherEntity =
  TaskLauncherEntity.new {
    it[TaskLauncherEntity.idAttr] = id.id
    // The cast erases L so that launchers with different parameter types fit one attribute type;
    // decodeParams later works with them through Any?.
    it[TaskLauncherEntity.launcherAttr] = taskLauncher as suspend TaskLauncherScope<*>.(TaskLauncherParams<*>) -> Unit
  }

@Suppress("UNCHECKED_CAST")
internal fun <L, LM> ChangeScope.TaskLauncherModifierEntity(launcher: TaskLauncherId<L>, id: TaskLauncherModifier<LM>, taskLauncherModifierImpl: suspend TaskLauncherScope<L>.(TaskLauncherParams<L>, LM, nextLauncher: suspend (TaskLauncherParams<L>) -> Unit) -> Unit): TaskLauncherModifierEntity =
  TaskLauncherModifierEntity.new {
    it[TaskLauncherModifierEntity.kindAttr] = id.kind
    // Storing the launcher id ties the modifier to one launcher, which is the second key
    // decodeParams matches on.
    it[TaskLauncherModifierEntity.launcherIdAttr] = launcher.id
    it[TaskLauncherModifierEntity.implAttr] = taskLauncherModifierImpl as suspend TaskLauncherScope<*>.(TaskLauncherParams<*>, Any?, nextLauncher: suspend (TaskLauncherParams<*>) -> Unit) -> Unit
  }
