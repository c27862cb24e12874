/*
 * Launches command-line run tasks. The task's JSON payload is decoded into a CommandLineTask. A
 * blank program yields a dead output carrying a message, and any other program is started as a
 * process in the run plugin's scope. A contribution helper registers the launcher entity under the
 * CommandLineTask type.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.shared
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.DeadRunOutput
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

internal data class CommandLineLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<CommandLineLauncher>(CommandLineLauncher::class, ::CommandLineLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    /**
     * Unknown keys in the JSON are ignored rather than failing the decode.
     */
    val commandLineTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(CommandLineTask.serializer(), runTask.task)
    /**
     * A blank program, such as "  ", returns early inside a shared change instead of spawning a
     * process.
     */
    if (commandLineTask.program.isBlank()) {
      return change {
        shared {
          DeadRunOutput(runTask.title, "No program specified.\n")
        }
      }
    }
    return runProcess(
      title = runTask.title,

      program = commandLineTask.program,
      args = commandLineTask.args,
      workingDir = runTask.workingDir,
      environment = runTask.environment,
      pty = commandLineTask.pty,

      scope = findPluginScope(RunWorkspacePlugin),
    )
  }
}

internal fun ContributionScope.createCommandLineLauncher() {
  new(CommandLineLauncher) {
    it[RunTaskLauncher.TypeAttr] = CommandLineTask.TYPE
  }
}
