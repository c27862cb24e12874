/*
 * Describes a PTY process reported by execWithPty; its exit status arrives later as a Deferred.
 */
package fleet.workspace.run.api.pty

import fleet.api.ExitStatus

import kotlinx.coroutines.Deferred

data class PtyProcessInfo(
  val pid: Int,
  val program: String,
  val arguments: List<String>,
  val exitStatus: Deferred<ExitStatus>,
)
