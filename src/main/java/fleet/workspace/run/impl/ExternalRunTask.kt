/*
 * Pulls run tasks from every project service that implements RunTaskCollectorApi and mirrors them
 * as provided run configurations in the database. Each service call runs inside durable, then a
 * single change transaction reconciles a group of configurations per project root and provider:
 * matching names are updated, new ones created and missing ones deleted. The same transaction
 * records how many configurations the provider detected in a notification payload, creating it on
 * first sight.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get

import fleet.api.Directory
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.launchOnEachProjectService
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotificationPayload
import fleet.common.topology.Service
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.RunTaskCollectorApi
import fleet.rpc.client.durable
import fleet.util.UID
import fleet.util.capitalizeLocaleAgnostic
import fleet.util.logging.KLoggers

import kotlinx.coroutines.flow.toList

internal suspend fun fetchExternalRunTasks() {
  launchOnEachProjectService(RunTaskCollectorApi) { rootEntity, runTaskCollectorService ->
    durable {
      fetchRunTasksFromApi(rootEntity, runTaskCollectorService)
    }
  }
}

/**
 * Same body as fetchExternalRunTasks, so both entry points reach fetchRunTasksFromApi the same
 * way.
 */
internal suspend fun collectExecutionTasks() {
  launchOnEachProjectService(RunTaskCollectorApi) { rootEntity, runTaskCollectorService ->
    durable {
      fetchRunTasksFromApi(rootEntity, runTaskCollectorService)
    }
  }
}

private suspend fun fetchRunTasksFromApi(rootEntity: SharedProjectRootEntity, service: Service<RunTaskCollectorApi>): WorkspaceConfigurationsAvailableNotificationPayload = durable {

  // Keyed by task name, so when the service reports two tasks with one name only the last one is
  // kept.
  val newTasks = service.api.findAllProjectRunTasks(rootEntity.id).toList().associateBy { it.name }

  // one group per project root and provider
  val groupId = (rootEntity[Durable.id] as UID).id + service.provider.providerPresentableName

  change {
    // Reuses the group found by id, or creates it in the same transaction.
    val providedRunConfigurationGroup = entity(ProvidedRunConfigGroupEntity.IdAttr, groupId)
                                        ?: withDefaultPart(2) {
                                          ProvidedRunConfigGroupEntity.new {
                                            it[ProvidedRunConfigGroupEntity.IdAttr] = groupId
                                          }
                                        }

    // Configurations already in this group, keyed by name for matching against the fresh tasks.
    val existingTasks = entities(ProvidedRunConfigEntity.GroupEntityAttr, providedRunConfigurationGroup)
      .associateBy { it.name }

    newTasks.forEach { (name, runTask) ->
      val existingConfig = existingTasks[name]
      // An existing configuration only gets its type refreshed; name, location and owner stay as
      // created.
      if (existingConfig != null) {
        existingConfig[RunConfigEntity.TypeAttr] = runTask.type
      }
      else {
        // After this loop, configurations whose names were not reported are deleted, so an empty
        // fetch clears the whole group.
        withDefaultPart(2) {
          ProvidedRunConfigEntity.new {
            it[RunConfigEntity.NameAttr] = runTask.name
            it[RunConfigEntity.TypeAttr] = runTask.type
            it[ProvidedRunConfigEntity.SharedProjectRootEntityAttr] = rootEntity
            it[ProvidedRunConfigEntity.LocationAttr] = Directory(rootEntity.fileAddress)
            it[ProvidedRunConfigEntity.GroupEntityAttr] = providedRunConfigurationGroup
            it[ProvidedRunConfigEntity.OwnerAttr] = providedRunConfigurationGroup
          }
        }
      }

    }
    (existingTasks - newTasks.keys).values.forEach { it.delete() }

    // One payload per provider route: its count is overwritten if it exists, otherwise a shared
    // payload is created with the capitalized provider name.
    entity(WorkspaceConfigurationsAvailableNotificationPayload.ConfigurationProviderIdAttr, service.provider.endpoint.route)?.apply {
      this[WorkspaceConfigurationsAvailableNotificationPayload.DetectedConfigurationsCountAttr] = newTasks.size
    } ?: run {
      if (ExternalRunTask.logger.isDebugEnabled) {
        ExternalRunTask.logger.debug("Create notification about detected run configurations")
      }
      shared {
        WorkspaceConfigurationsAvailableNotificationPayload.new {
          it[WorkspaceConfigurationsAvailableNotificationPayload.ConfigurationProviderIdAttr] = service.provider.endpoint.route
          it[WorkspaceConfigurationsAvailableNotificationPayload.ConfigurationProviderNameAttr] = service.provider.providerPresentableName.capitalizeLocaleAgnostic()
          it[WorkspaceConfigurationsAvailableNotificationPayload.DetectedConfigurationsCountAttr] = newTasks.size
        }
      }
    }
  }
}

internal object ExternalRunTask {
  val logger = KLoggers.logger(ExternalRunTask::class)
}
