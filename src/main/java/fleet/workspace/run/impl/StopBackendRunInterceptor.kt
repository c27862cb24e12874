/*
 * Holds back a backend stop or restart while backend-dependent run configurations are running. It
 * posts a restart or stop smart-mode problem, suspends until no such configuration remains,
 * deletes the problem, and then lets the stop go ahead.
 */
package fleet.workspace.run.impl

import fleet.api.HostId
import fleet.common.run.impl.backendDependentRunningConfigs
import fleet.common.run.impl.backendRestartWithRunningConfigurationsSmartModeProblem
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.api.deleteSmartModeProblemEntity
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptor
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptorResult

internal class StopBackendRunInterceptor : StopBackendInterceptor {
  override suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult {
    if (backendDependentRunningConfigs.isNotEmpty()) {
      if (restart) {
        createBackendRestartWithRunningConfigurationsProblem(host, rootTagLabel)
      }
      else {
        createBackendStopWithRunningConfigurationsProblem(host, rootTagLabel)
      }
      // Suspends here, which delays the stop until every dependent configuration has ended.
      waitFor { backendDependentRunningConfigs.isEmpty() }
      change {
        shared {
          deleteSmartModeProblemEntity(backendRestartWithRunningConfigurationsSmartModeProblem, null)
        }
      }
    }
    // Returned on both paths, so this interceptor only delays a stop and never cancels it.
    return StopBackendInterceptorResult.CONTINUE
  }
}
