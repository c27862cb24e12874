// Stand-in for the host platform's workspace topology: services that a plug-in offers the workspace.
package fleet.workspace.topology

import fleet.common.topology.ServiceRegistrar
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.workspaceServices(name: String, block: ServiceRegistrar.() -> Unit) {
  ServiceRegistrar(this, name).block()
}
