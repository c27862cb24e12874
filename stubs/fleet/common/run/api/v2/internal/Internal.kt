// Stand-in for the host platform's v2 run API internals: launch strategies, the launcher and attach APIs, download params.
package fleet.common.run.api.v2.internal

import com.jetbrains.rhizomedb.getRequired
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherModifierKind
import fleet.common.user.UserEntity
import fleet.kernel.DurableRef
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SerializableLauncherModifier(val modifierKind: TaskLauncherModifierKind, val modifierParams: JsonElement)

/** A task to launch: its launcher by id, the launcher's params and its modifiers', as JSON. */
@Serializable
data class SerializableTaskLaunchDescription(
  val taskId: TaskIdentifier,
  val launcherId: String,
  val params: JsonElement,
  val launcherModifiers: List<SerializableLauncherModifier> = emptyList(),
)

/** The tasks to launch and how: [tasks] first, then [childStrategies]. */
@Serializable
sealed class SerializableLaunchStrategy {
  abstract val tasks: List<SerializableTaskLaunchDescription>
  abstract val childStrategies: List<SerializableLaunchStrategy>

  @Serializable
  data class InParallel(
    override val tasks: List<SerializableTaskLaunchDescription>,
    override val childStrategies: List<SerializableLaunchStrategy> = emptyList(),
  ) : SerializableLaunchStrategy()

  @Serializable
  data class Sequentially(
    override val tasks: List<SerializableTaskLaunchDescription>,
    override val childStrategies: List<SerializableLaunchStrategy> = emptyList(),
  ) : SerializableLaunchStrategy()
}

val LaunchStepEntity<*>.taskDescription: SerializableTaskLaunchDescription
  get() = getRequired(LaunchStepEntity.taskDescriptionAttr)

interface LauncherApi {
  /** Launches [strategy] as the launch [launchUid]. */
  suspend fun launch(launchUid: UID, strategy: SerializableLaunchStrategy, initiator: DurableRef<UserEntity>? = null)

  /** Aborts the launch [launchUid], waiting [gracefulShutdownSeconds] for its tasks to end before they are cancelled. */
  suspend fun abortAndCleanupLaunch(launchUid: UID, gracefulShutdownSeconds: Int)

  companion object : RemoteApiDescriptor<LauncherApi>(LauncherApi::class)
}

interface AttachApiV2 {
  /** The commands of the pty output [ptyOutput] after [lastTimestamp], in batches; [stdin] goes to its process. */
  suspend fun attach(ptyOutput: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>

  suspend fun resize(ptyOutput: UID, requester: DurableRef<UserEntity>?, columns: Int, rows: Int)

  suspend fun clear(ptyOutput: UID)

  companion object : RemoteApiDescriptor<AttachApiV2>(AttachApiV2::class)
}

/** Artifacts to download (and unzip) before a task runs. */
@Serializable
data class DownloadArtifacts(val artifacts: List<Entry>) {
  @Serializable
  data class Entry(
    val name: String,
    val uri: String,
    val unzip: Boolean = false,
    val version: String,
    val executablePaths: List<String> = emptyList(),
  )
}

val downloadArtifactsLauncherModifier: TaskLauncherModifier<DownloadArtifacts> =
  TaskLauncherModifier(TaskLauncherModifierKind("downloadArtifacts"), DownloadArtifacts.serializer())
