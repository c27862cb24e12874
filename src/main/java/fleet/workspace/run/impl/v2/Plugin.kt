/*
 * Contributes the run v2 feature to a plugin. It registers the run JSON parser and the
 * command-line and terminal launchers, and starts a worker that collects intercepted tasks. It
 * then exposes the launcher, shared-output PTY and attach remote APIs under the workspace "run"
 * services; each implementation receives the plugin scope.
 */
package fleet.workspace.run.impl.v2

import fleet.common.run.api.internal.ExecPtyWithSharedOutputApi
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.topology.register
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.rpc.remoteApiDescriptor
import fleet.workspace.run.api.pty.ExecPtyWithSharedOutputApiImpl
import fleet.workspace.run.impl.terminal.terminalLauncher
import fleet.workspace.topology.workspaceServices

internal fun ContributionScope.runV2(pluginScope: PluginScope) {
  runJsonParser()
  commandLineLauncher()
  terminalLauncher()

  worker(::collectInterceptedTasks)

  workspaceServices("run") {
    register(remoteApiDescriptor<LauncherApi>(), LauncherApiImpl(pluginScope))
    register(remoteApiDescriptor<ExecPtyWithSharedOutputApi>(), ExecPtyWithSharedOutputApiImpl(pluginScope))
    register(remoteApiDescriptor<AttachApiV2>(), AttachApiImpl(pluginScope))
  }
}
