package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.impl.registerEntityTypes
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunApi
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.common.topology.register
import fleet.plugins.smartMode.workspace.api.stopBackendInterceptor
import fleet.workspace.run.api.StandardOutputAttacher
import fleet.workspace.run.api.download.createDownloadLauncher
import fleet.workspace.run.api.pty.ExecPtyWithSharedOutputApiImplEntityTypeProvider
import fleet.workspace.run.api.pty.PtyOutputCollectorEntityTypeProvider
import fleet.workspace.run.api.v2.PtyOutputObserverEntityTypeProvider
import fleet.workspace.run.impl.pty.startAlacrittyWorker
import fleet.workspace.run.impl.pty.startTerminalWorker
import fleet.workspace.run.impl.v2.LauncherApiEntityTypeProvider
import fleet.workspace.run.impl.v2.TaskLaunchParamsSerializerEntityEntityTypeProvider
import fleet.workspace.run.impl.v2.runV2
import fleet.workspace.run.impl.v2.showNotificationOnExecutionProblem
import fleet.workspace.topology.workspaceServices

/**
 * The plug-in the host loads, and the key of its plug-in scope.
 */
object RunWorkspacePlugin : Plugin {
  override fun ContributionScope.load(pluginScope: PluginScope) {
    listOf(
      ExecPtyWithSharedOutputApiImplEntityTypeProvider,
      PtyOutputCollectorEntityTypeProvider,
      PtyOutputObserverEntityTypeProvider,
      LauncherApiEntityTypeProvider,
      TaskLaunchParamsSerializerEntityEntityTypeProvider,
      CommandLineLauncherEntityTypeProvider,
      AttachApiImplEntityTypeProvider,
    ).forEach(::registerEntityTypes)

    createCommandLineLauncher()
    createDownloadLauncher()
    OutputAttacherEntity(0, StandardOutputAttacher)
    OutputAttacherEntity(1, TerminalOutputAttacher)
    runV2(pluginScope)
    stopBackendInterceptor(StopBackendRunInterceptor())

    worker(::startTerminalWorker)
    worker(::startAlacrittyWorker)
    worker(::fetchExternalRunTasks)
    worker(::showNotificationOnExecutionProblem)

    workspaceServices("run") {
      register(AttachApi, AttachApiImpl(pluginScope))
      register(RunApi, RunApiImpl(pluginScope))
    }
  }
}
