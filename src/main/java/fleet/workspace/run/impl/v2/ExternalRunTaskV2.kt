/*
 * Subscribes to the external run task API on each project service, inside durable blocks, and
 * mirrors the events into shared kernel entities. Reported execution problems become notification
 * payloads. Each batch of intercepted tasks is filtered to its standalone tasks, and each of those
 * is stored with its transitive dependencies, resolved from the same batch.
 */
package fleet.workspace.run.impl.v2

import fleet.common.fs.launchOnEachProjectService
import fleet.common.run.impl.RunTaskExecutionProblemNotificationPayload
import fleet.common.run.impl.v2.InterceptedTaskEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.v2.ExternalRunTaskApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.rpc.client.durable

suspend fun showNotificationOnExecutionProblem() {
  launchOnEachProjectService(ExternalRunTaskApi) { rootEntity, service ->
    durable {
      service.api.subscribeExecutionProblems(rootEntity.id).collect { problem ->
        change {
          shared {
            RunTaskExecutionProblemNotificationPayload.new {
              it[RunTaskExecutionProblemNotificationPayload.descriptionAttr] = problem.description
              it[RunTaskExecutionProblemNotificationPayload.runConfigurationNameAttr] = problem.runConfigurationName
            }
          }
        }
      }
    }
  }
}

// Every standalone task is stored together with the tasks it transitively depends on,
// i.e. the tasks from $task.collectDependencies().
suspend fun collectInterceptedTasks() {
  launchOnEachProjectService(ExternalRunTaskApi) { rootEntity, service ->
    durable {
      service.api.subscribeInterceptedTasks(rootEntity.id).collect { updates ->
        val tasks = updates.associate { it.descriptor to it.task }
        val standaloneTasks = tasks.filter { (_, task) -> task.isStandalone() }

        for ((descriptor, task) in standaloneTasks) {
          // Descriptors that are not in this batch are dropped here, so the stored dependencies
          // map only holds tasks that arrived in the same update.
          val dependencies = task.collectDependencies(tasks).let { descriptors ->
            tasks.filterKeys { it in descriptors }
          }

          // Each standalone task is written in its own change.
          change {
            shared {
              InterceptedTaskEntity.new {
                it[InterceptedTaskEntity.descriptorAttr] = descriptor
                it[InterceptedTaskEntity.taskAttr] = task
                it[InterceptedTaskEntity.dependenciesAttr] = dependencies
                it[InterceptedTaskEntity.projectRootAttr] = rootEntity
              }
            }
          }
        }
      }
    }
  }
}


private fun RpcTask.collectDependencies(allTasks: Map<TaskDescriptor, RpcTask>): Set<TaskDescriptor> {
  // No dependency value gives an empty set. Unknown ids are kept but not expanded. If A depends on
  // B and B depends on C, the result is {B, C}.
  return dependencies.valueOrNull?.flatMap { id ->
    setOf(id) + (allTasks[id]?.collectDependencies(allTasks) ?: emptySet())
  }?.toSet() ?: emptySet()
}
