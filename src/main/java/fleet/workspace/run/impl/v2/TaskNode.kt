package fleet.workspace.run.impl.v2

import fleet.util.Either

/**
 * D is bounded by Any, so it cannot be a nullable type.
 */
private data class TaskNode<D : Any>(
  val payload: TaskPayload,
  val deps: Either<D>,
)
