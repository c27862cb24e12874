/*
 * Declares the coroutine scope that output-observer factories receive, which exposes the observed
 * launch step and a flow of its PTY process info.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.v2.LaunchStepEntity
import fleet.workspace.run.api.pty.PtyProcessInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

public sealed interface OutputObserverScope<T> : CoroutineScope {
  public val launchStepEntity: LaunchStepEntity<T>

  public val processInfoState: StateFlow<List<PtyProcessInfo>>
}
