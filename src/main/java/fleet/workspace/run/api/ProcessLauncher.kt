package fleet.workspace.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.ProcessInfoEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.topology.Host
import fleet.common.topology.LOCAL_HOST_ID
import fleet.common.topology.service
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.protocol.run.AlacrittyApi
import fleet.protocol.run.Hacks
import fleet.protocol.run.PtyDimensions
import fleet.protocol.run.execAlacritty
import fleet.util.logging.KLoggers

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds a logger named after this object and nothing else.
 */
private object ProcessLauncher {
  val logger = KLoggers.logger(ProcessLauncher::class)
}

/**
 * Starts [program] on the host of [workingDir] (the local host and its current directory when there is none) under a
 * new run node titled [title], whose status becomes `Finished` with the program's exit status.
 * With [pty] the program runs in a terminal: the host's Alacritty service when it has one (the returned output carries
 * the process for the output publishers), else the host's exec with a legacy [PtyOutputEntity]; without [pty] its
 * stdout and stderr go into a [StandardOutputEntity] of the node.
 */
suspend fun runProcess(
  title: String,
  program: String,
  args: List<String>,
  workingDir: FileAddress?,
  environment: Map<String, String>,
  pty: Boolean,
  scope: PluginScope,
): RunOutput {
  val host = requireNotNull(Host.lookup(workingDir?.hostId ?: LOCAL_HOST_ID)) { "Unknown host of $workingDir" }
  val workDir = workingDir?.path ?: ProtocolPath(System.getProperty("user.dir").replace('\\', '/'))
  val alacritty = host.service(AlacrittyApi)?.api
  ProcessLauncher.logger.debug { "Starting $program $args in $workDir on ${host.hostId}, pty: $pty" }
  val dimensions = PtyDimensions(80, 30)
  try {
    return when {
      pty && alacritty != null -> {
        val process = alacritty.execAlacritty(program, args, workDir, EnvironmentOpts.Merge(environment), dimensions,
                                              mapOf("PROGRAM" to program), Hacks(true))
        val node = change { RunNodeEntity(title).also { ProcessInfoEntity(it, program, args, process.pid) } }
        scope.launch { finish(node, process.awaitTermination()) }
        RunOutput(node, process)
      }
      pty -> {
        val process = host.exec.execPty(program, args, workDir, environment, dimensions.columns, dimensions.rows)
        val node = change {
          RunNodeEntity(title).also {
            ProcessInfoEntity(it, program, args, process.pid)
            PtyOutputEntity(process, it, scope, dimensions.columns, dimensions.rows)
          }
        }
        scope.launch { finish(node, process.awaitExit()) }
        RunOutput(node)
      }
      else -> {
        val process = host.exec.exec(program, args, workDir, environment)
        // As with a pty, the program ends with its node.
        val node = change { RunNodeEntity(title).also { StandardOutputEntity(it); it.onDispose(scope) { scope.saga { process.destroy() } } } }
        val output = requireNotNull(node.standardOutputEntity)
        scope.launch {
          coroutineScope {
            launch { forwardLines(process::read) { synchronized(output) { output.appendStdout(it) } } }
            launch { forwardLines(process::readStderr) { synchronized(output) { output.appendStderr(it) } } }
          }
          finish(node, process.awaitExit())
        }
        RunOutput(node)
      }
    }
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Exception) {
    ProcessLauncher.logger.warn(e) { "Cannot start $program" }
    return change { shared { DeadRunOutput(title, "Cannot start $program: ${e.message}\n") } }
  }
}

private fun ChangeScope.ProcessInfoEntity(node: RunNodeEntity, program: String, args: List<String>, pid: Int) =
  new(ProcessInfoEntity) {
    it[ProcessInfoEntity.runNodeAttr] = node
    it[ProcessInfoEntity.commandLineAttr] = (listOf(program) + args).joinToString(" ")
    it[ProcessInfoEntity.pidAttr] = pid
  }

private suspend fun finish(node: RunNodeEntity, exitStatus: ExitStatus) {
  ProcessLauncher.logger.debug { "${node.title} finished with $exitStatus" }
  change {
    if (node.exists()) {
      node[RunNodeEntity.statusAttr] = RunNodeStatus.Finished(exitStatus)
    }
  }
}

/**
 * Reads until the end and hands on whole lines, each ending with its newline (the rest at the end, given one), so that
 * each output line stays one line.
 */
private suspend fun forwardLines(read: suspend (ByteArray) -> Int, append: (String) -> Unit) {
  val buffer = ByteArray(8192)
  val pending = ByteArrayOutputStream()
  while (true) {
    val n = read(buffer)
    if (n < 0) break
    pending.write(buffer, 0, n)
    val bytes = pending.toByteArray()
    val end = bytes.lastIndexOf('\n'.code.toByte())
    if (end >= 0) {
      append(bytes.decodeToString(0, end + 1))
      pending.reset()
      pending.write(bytes, end + 1, bytes.size - end - 1)
    }
  }
  if (pending.size() > 0) {
    append(pending.toString(Charsets.UTF_8) + "\n")
  }
}
