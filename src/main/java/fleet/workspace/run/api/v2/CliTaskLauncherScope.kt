/*
 * Scope type that CLI launchers receive, extending the general task launcher scope.
 */
package fleet.workspace.run.api.v2

sealed interface CliTaskLauncherScope<L> : TaskLauncherScope<L>
