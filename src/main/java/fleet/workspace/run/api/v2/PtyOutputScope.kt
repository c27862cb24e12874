/*
 * Declares the scope for launchers whose output goes to a PTY view: it collects output, knows its
 * view location and can report progress.
 */
package fleet.workspace.run.api.v2

import fleet.navigation.common.api.PtyOutputViewLocation
import fleet.navigation.common.api.ViewLocation
import fleet.workspace.run.api.pty.PtyOutputCollector
import org.jetbrains.annotations.ApiStatus

public sealed interface PtyOutputScope<L, T: PtyOutputViewLocation> : TaskLauncherScope<L>, PtyOutputCollector {
  public val viewLocation: ViewLocation<T>

  @ApiStatus.Experimental
  public suspend fun reportProgress(progress: Float?)
}
