/*
 * One snapshot, holding the visible screen state plus the history lines drained since the previous
 * snapshot.
 */
package fleet.workspace.run.impl.pty

import fleet.api.exec.Line
import fleet.api.exec.ScreenState

data class PtyUpdate(val screenState: ScreenState, val history : List<Line>)
