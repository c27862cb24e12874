package fleet.workspace.run.api.pty

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.internal.ExecPtyWithSharedOutputApi
import fleet.common.run.api.isTerminal
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.PtyOutput

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs one program at a time per PtyOutput. The output lives as long as its SharedPtyExecEntity,
 * which stays after the program ends, so the output can still be attached and a later exec appends
 * to it.
 */
class ExecPtyWithSharedOutputApiImpl(private val pluginScope: PluginScope) : ExecPtyWithSharedOutputApi {
  override suspend fun execPty(
    ptyOutput: PtyOutput,
    program: String,
    arguments: List<String>,
    workingDirectory: FileAddress,
    environment: Map<String, String>,
  ): ExitStatus {
    val execEntity = change {
      val existing = entity(SharedPtyExecEntity.PtyOutputAttr, ptyOutput)
      if (existing != null) {
        check(existing.status.isTerminal) { "A program is already running in $ptyOutput" }
        existing.status = RunNodeStatus.Running
        existing
      }
      else {
        new(SharedPtyExecEntity) {
          it[SharedPtyExecEntity.PtyOutputAttr] = ptyOutput
          it[SharedPtyExecEntity.StatusAttr] = RunNodeStatus.Running
        }
      }
    }

    // Completing the signal destroys the process; it is a child of the plug-in's job, so unloading
    // the plug-in destroys it too.
    val completionSignal = Job(pluginScope.coroutineContext[Job])
    // The program runs in the plug-in's scope: when the caller is cancelled, the process is
    // destroyed through the signal and its exit is still recorded.
    val exec = pluginScope.async {
      var exitStatus: ExitStatus = ExitStatus.Other
      try {
        withPTYOutput(ptyOutput, execEntity, null) {
          exitStatus = execWithPty(program, arguments, workingDirectory, environment, completionSignal)
        }
      }
      catch (e: CancellationException) {
        exitStatus = ExitStatus.Aborted
        throw e
      }
      finally {
        withContext(NonCancellable) {
          change {
            if (execEntity.exists()) execEntity.status = RunNodeStatus.Finished(exitStatus)
          }
        }
      }
      exitStatus
    }
    return try {
      exec.await()
    }
    finally {
      completionSignal.complete()
    }
  }
}
