/*
 * Registers a CLI task launcher under commandLineLauncherID that, for each task, displays an
 * output view for the launcher parameters' program and arguments.
 */
package fleet.workspace.run.impl.v2

import fleet.common.run.api.v2.commandLineLauncherID
import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.v2.cliTaskLauncher
import fleet.workspace.run.api.v2.displayOutputView

fun ContributionScope.commandLineLauncher() {
  cliTaskLauncher(commandLineLauncherID) { taskParams ->
    val launcherParams = taskParams.launcherParams
    displayOutputView(launcherParams.program, launcherParams.args)
  }
}
