// Stand-in for the host platform's run protocol: run tasks, task collectors and the terminal-process (Alacritty) API.
package fleet.protocol.run

import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.exec.Line
import fleet.api.exec.ScreenState
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

@Serializable
data class RunTask(
  val title: String,
  val name: String,
  val type: TaskType,
  val task: JsonElement,
  val workingDir: FileAddress? = null,
  val environment: Map<String, String> = emptyMap(),
)

@Serializable
data class CommandLineTask(val program: String, val args: List<String> = emptyList(), val pty: Boolean = false) {
  companion object {
    val TYPE: TaskType = TaskType("command")
  }
}

@Serializable
data class DownloadRunTask(
  val uri: String,
  val unzip: Boolean = false,
  val executablePaths: List<String> = emptyList(),
  val version: String = "",
) {
  companion object {
    val TYPE: TaskType = TaskType("download")
  }
}

@Serializable
data class RunAnythingProviderId(val id: String)

/** A project root's service that reports the run tasks it detects. */
interface RunTaskCollectorApi {
  fun findAllProjectRunTasks(rootId: ProjectRootId): Flow<RunTask>

  companion object : RemoteApiDescriptor<RunTaskCollectorApi>(RunTaskCollectorApi::class)
}

/** What a terminal process reports. */
sealed class PtyUpdate {
  data class ExecutionUnitBegin(val command: String) : PtyUpdate()

  /** The first [historyLines] rows of [grid] have scrolled into history. */
  data class ExecutionUnitComplete(
    val grid: List<Line>,
    val historyLines: Int,
    val exitCode: Int?,
    val elapsedTime: Long?,
    val workingDirectory: ProtocolPath?,
  ) : PtyUpdate()

  data object ShellInitialized : PtyUpdate()

  /** [history] holds the rows finished since the previous update; [screenState] the rows still shown. */
  data class StateUpdate(val screenState: ScreenState, val history: List<Line>) : PtyUpdate()
}

sealed class AlacrittyControl {
  data class Input(val content: Blob) : AlacrittyControl()
  data class Resize(val columns: Int, val rows: Int) : AlacrittyControl()
  data object ClearScreen : AlacrittyControl()
}

@Serializable
data class Hacks(val enabled: Boolean)

@Serializable
data class PtyDimensions(val columns: Int, val rows: Int)

/** A program running in a terminal: send it [control]s, read its [ptyUpdates] until they close. */
class AlacrittyProcess(
  val pid: Int,
  val meta: Map<String, String>,
  val exitCode: Deferred<ExitStatus>,
  val control: SendChannel<AlacrittyControl>,
  val ptyUpdates: ReceiveChannel<PtyUpdate>,
  private val onDestroy: suspend (force: Boolean) -> Unit,
) {
  suspend fun destroy(force: Boolean) = onDestroy(force)

  suspend fun awaitTermination(): ExitStatus = exitCode.await()
}

/** A host's service that starts programs in terminals. */
interface AlacrittyApi {
  suspend fun start(
    program: String,
    args: List<String>,
    workDir: ProtocolPath,
    env: EnvironmentOpts,
    dimensions: PtyDimensions,
    meta: Map<String, String>,
    hacks: Hacks,
  ): AlacrittyProcess

  companion object : RemoteApiDescriptor<AlacrittyApi>(AlacrittyApi::class)
}

suspend fun AlacrittyApi.execAlacritty(
  program: String,
  args: List<String>,
  workDir: ProtocolPath,
  env: EnvironmentOpts,
  dimensions: PtyDimensions,
  meta: Map<String, String>,
  hacks: Hacks,
): AlacrittyProcess = start(program, args, workDir, env, dimensions, meta, hacks)
