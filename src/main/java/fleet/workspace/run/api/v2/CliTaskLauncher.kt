/*
 * Registers a command-line task launcher and adds helpers for its scope. cliTaskLauncher adds a
 * pass-through modifier for the id. It then adds a launcher that wraps the base scope together
 * with the CLI params that this modifier leaves in the params, and finally allows parallel runs.
 * The extensions below read the working dir and environment by casting the scope to
 * CliTaskLauncherScopeImpl.
 */
package fleet.workspace.run.api.v2

import fleet.api.FileAddress
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.effectiveEnvironment
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

@ContributionPoint
fun <L> ContributionScope.cliTaskLauncher(
  id: TaskLauncherId<L>,
  taskLauncher: suspend CliTaskLauncherScope<L>.(TaskLauncherParams<L>) -> Unit,
) {
  // Forwards the params unchanged to the next launcher.
  launcherModifier(id, cliTaskLauncherModifier) { params, _, launcher ->
    launcher(params)
  }
  taskLauncher(id) { params ->
    val cliTaskLauncherScope = CliTaskLauncherScopeImpl(this, requireNotNull(params.get(cliTaskLauncherModifier)))
    taskLauncher(cliTaskLauncherScope, params)
  }
  allowParallelRunLauncherModifier(id)
}

/**
 * Throws ClassCastException for any scope that is not a CliTaskLauncherScopeImpl.
 */
val <L> CliTaskLauncherScope<L>.workingDir: FileAddress
  get() = (this as CliTaskLauncherScopeImpl<L>).params.workingDir

suspend fun <L> CliTaskLauncherScope<L>.effectiveEnvironment(includeHostEnv: Boolean = false): Map<String, String> {
  return (this as CliTaskLauncherScopeImpl<L>).params.effectiveEnvironment(includeHostEnv)
}

/**
 * Passes the environment without host variables; use the overload below to supply a different map.
 */
suspend fun <L> CliTaskLauncherScope<L>.displayOutputView(
  program: String,
  arguments: List<String>,
  workingDir: FileAddress = this.workingDir,
  flavor: String? = null
) {
  (this as TaskLauncherScope<L>).displayOutputView(program, arguments, workingDir, effectiveEnvironment(includeHostEnv = false), flavor)
}

suspend fun <L> CliTaskLauncherScope<L>.displayOutputView(
  program: String,
  arguments: List<String>,
  workingDir: FileAddress = this.workingDir,
  environment: Map<String, String>,
  flavor: String? = null
) {
  (this as TaskLauncherScope<L>).displayOutputView(program, arguments, workingDir, environment, flavor)
}

private class CliTaskLauncherScopeImpl<L>(
  val delegate: TaskLauncherScope<L>,
  val params: CliTaskLauncherParams,
) : CliTaskLauncherScope<L>, TaskLauncherScope<L> by delegate
