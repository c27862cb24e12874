/*
 * Groups a resolved task launch: the task, its launcher and launch function, plus attached
 * modifiers with their parameters and implementations.
 */
package fleet.workspace.run.impl.v2

import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.workspace.run.api.v2.TaskLauncherScope

internal data class TaskLauncherWithParams<L>(
  val taskIdentifier: TaskIdentifier,
  val launcherId: TaskLauncherId<L>,
  val task: L,
  val taskLauncher: suspend TaskLauncherScope<L>.(params: TaskLauncherParams<L>) -> Unit,
  val modifiers: List<TaskModifierWithParams<Any?>>,
)

/**
 * LM binds modifierParams to the type of impl's second argument; lists in TaskLauncherWithParams
 * use Any?, which drops that binding.
 */
internal data class TaskModifierWithParams<LM>(
  val modifier: TaskLauncherModifier<LM>,
  val modifierParams: LM,
  val impl: suspend TaskLauncherScope<*>.(payload: TaskLauncherParams<*>, modifierParams: LM, next: suspend (TaskLauncherParams<*>) -> Unit) -> Unit,
)
