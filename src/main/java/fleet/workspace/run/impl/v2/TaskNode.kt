/*
 * Pairs a task payload with either an error or its dependencies.
 */
package fleet.workspace.run.impl.v2

import fleet.common.run.api.v2.TaskError
import fleet.util.Either

internal data class TaskNode<D : Any>(
  val payload: TaskPayload,
  val deps: Either<TaskError, List<D>>,
)
