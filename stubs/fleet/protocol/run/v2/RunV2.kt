// Stand-in for the host platform's v2 run protocol: task descriptors, backend-intercepted tasks and run modifiers' params.
package fleet.protocol.run.v2

import fleet.api.ProjectRootId
import fleet.rpc.RemoteApiDescriptor
import fleet.util.Either
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class AllowParallelRunParams(val allowParallelRun: Boolean)

@Serializable
data class TaskDescriptor(val id: String)

/** A task type, written in JSON as a plain string. */
@Serializable
@JvmInline
value class TaskTypeId(val id: String)

/** A task that a backend reports; [dependencies] is an error message when they could not be worked out. */
class RpcTask(val dependencies: Either<String, List<TaskDescriptor>>, private val standalone: Boolean) {
  /** True for a task launched on its own, false for one run only as another's dependency. */
  fun isStandalone(): Boolean = standalone
}

data class ExecutionProblem(val description: String, val runConfigurationName: String)

data class InterceptedTask(val descriptor: TaskDescriptor, val task: RpcTask)

/** A project root's service that reports tasks that backends run, and problems running them. */
interface ExternalRunTaskApi {
  fun subscribeExecutionProblems(rootId: ProjectRootId): Flow<ExecutionProblem>

  fun subscribeInterceptedTasks(rootId: ProjectRootId): Flow<List<InterceptedTask>>

  companion object : RemoteApiDescriptor<ExternalRunTaskApi>(ExternalRunTaskApi::class)
}
