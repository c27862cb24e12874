// Stand-in for the host platform's workspace info: the workspace runs on the one local host.
package fleet.common

import fleet.api.HostId

class WorkspaceInfo(val workspaceHostId: HostId?)

/** The workspace this process serves; its host is the local one. */
fun currentWorkspace(): WorkspaceInfo? = WorkspaceInfo(workspaceHostId = "local")
