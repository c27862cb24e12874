// Stand-in for the host platform's run API: the commands a pty output streams to clients, stdin, and the legacy launch and attach APIs.
package fleet.common.run.api

import fleet.api.ProtocolPath
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.ScreenState
import fleet.protocol.run.RunTask
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

/** What a pty output streams; [timestamp]s rise along one output. */
sealed class PtyCommand {
  abstract val timestamp: Long

  data class AppendHistory(val line: Line, val lineNumber: Long, override val timestamp: Long) : PtyCommand()

  data class UpdateScreen(val screen: ScreenState, override val timestamp: Long) : PtyCommand()

  data class ExecutionUnitBegin(val command: String, override val timestamp: Long) : PtyCommand()

  data class ExecutionUnitComplete(
    val grid: List<Line>,
    val exitCode: Int?,
    val elapsedTime: Long?,
    val workingDirectory: ProtocolPath?,
    override val timestamp: Long,
    val errorChunks: List<LineChunk>,
  ) : PtyCommand()

  data class ProcessLaunched(val commandLine: String, val pid: Int, override val timestamp: Long) : PtyCommand()
}

/** Input typed by a client. */
class StdinCommand(val data: Blob)

interface AttachApi {
  /** The output of the entity with uid [entityWithOutput] after [lastTimestamp], in batches; [stdin] goes to its process. */
  suspend fun attach(entityWithOutput: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>

  companion object : RemoteApiDescriptor<AttachApi>(AttachApi::class)
}

interface RunApi {
  /** Launches [tasks], one after another when there are several; returns the uid of their run node. */
  suspend fun launch(tasks: List<RunTask>): UID

  companion object : RemoteApiDescriptor<RunApi>(RunApi::class)
}
