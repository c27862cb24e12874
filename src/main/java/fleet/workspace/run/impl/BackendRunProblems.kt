/*
 * Posts a smart-mode problem for a host, telling that its backend will stop or restart once
 * dependent running configurations finish; both public functions share one builder that differs
 * only in the message.
 */
package fleet.workspace.run.impl

import fleet.api.HostId
import fleet.common.run.impl.backendRestartWithRunningConfigurationsSmartModeProblem
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.createSmartModeProblemEntity

internal suspend fun createBackendStopWithRunningConfigurationsProblem(host: HostId, rootTagLabel: String) {
  createBackendWaitsProblem(host, "The backend $rootTagLabel stops once the running configurations that depend on it finish")
}

internal suspend fun createBackendRestartWithRunningConfigurationsProblem(host: HostId, rootTagLabel: String) {
  createBackendWaitsProblem(host, "The backend $rootTagLabel restarts once the running configurations that depend on it finish")
}

/**
 * Both are the one problem that StopBackendRunInterceptor deletes when the configurations have finished, each with its
 * own message.
 */
private suspend fun createBackendWaitsProblem(host: HostId, message: String) {
  // The problem entity is created inside shared within a change.
  change {
    shared {
      // The copy keeps every other field of the template and replaces only the message.
      createSmartModeProblemEntity(backendRestartWithRunningConfigurationsSmartModeProblem.copy(message = message), host)
    }
  }
}
