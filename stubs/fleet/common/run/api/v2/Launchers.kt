// Stand-in for the host platform's v2 run API: launcher and modifier ids, their params, and task errors.
package fleet.common.run.api.v2

import fleet.api.FileAddress
import fleet.protocol.run.v2.AllowParallelRunParams
import fleet.util.Either
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A launcher, by [id], whose params [L] are written with [serializer]. */
data class TaskLauncherId<L>(val id: String, val serializer: KSerializer<L>)

@Serializable
data class TaskLauncherModifierKind(val id: String)

/** A launcher modifier of [kind], whose params [LM] are written with [serializer]. */
data class TaskLauncherModifier<LM>(val kind: TaskLauncherModifierKind, val serializer: KSerializer<LM>)

/** A task's launcher params, and the params of each modifier it carries by kind. */
class TaskLauncherParams<L>(val launcherParams: L, val modifiers: Map<TaskLauncherModifierKind, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <LM> get(modifier: TaskLauncherModifier<LM>): LM? = modifiers[modifier.kind] as LM?
}

/** Where a command-line task runs, and its own environment. */
@Serializable
data class CliTaskLauncherParams(val workingDir: FileAddress, val environment: Map<String, String> = emptyMap())

/** The task's environment, over the host's own when [includeHostEnv]. */
suspend fun CliTaskLauncherParams.effectiveEnvironment(includeHostEnv: Boolean): Map<String, String> =
  if (includeHostEnv) System.getenv() + environment else environment

@Serializable
data class CommandLineParams(val program: String, val args: List<String> = emptyList())

/** Why a task cannot be launched. */
open class TaskError(val message: String) {
  override fun toString(): String = message
}

fun Either.Companion.taskError(message: String): Either<TaskError, Nothing> = Either.error(TaskError(message))

val allowParallelRunLauncherModifier: TaskLauncherModifier<AllowParallelRunParams> =
  TaskLauncherModifier(TaskLauncherModifierKind("allowParallelRun"), AllowParallelRunParams.serializer())

val cliTaskLauncherModifier: TaskLauncherModifier<CliTaskLauncherParams> =
  TaskLauncherModifier(TaskLauncherModifierKind("cli"), CliTaskLauncherParams.serializer())

val commandLineLauncherID: TaskLauncherId<CommandLineParams> =
  TaskLauncherId("commandLine", CommandLineParams.serializer())
