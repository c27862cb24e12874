@file:JvmName("RunTaskLauncherKt")

package fleet.workspace.run.api

import fleet.protocol.run.TaskType

/**
 * Task type named "all", standing for every run configuration at once.
 */
@Deprecated("Legacy run api. In new api, any modifiers require explicit registration per task type.")
val ALL_RUN_CONFIGURATIONS: TaskType = TaskType("all")
