/*
 * Implements the observer scope by delegating all coroutine behaviour to the wrapped scope, while
 * holding the launch step and the process-info flow as plain properties.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.v2.LaunchStepEntity
import fleet.workspace.run.api.pty.PtyProcessInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class OutputObserverScopeImpl<T>(
  private val scope: CoroutineScope,
  override val launchStepEntity: LaunchStepEntity<T>,
  override val processInfoState: StateFlow<List<PtyProcessInfo>>,
) : OutputObserverScope<T>, CoroutineScope by scope
