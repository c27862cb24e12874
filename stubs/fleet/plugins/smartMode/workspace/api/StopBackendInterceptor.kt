// Stand-in for the host platform's smart mode: interceptors asked before a backend is stopped or restarted.
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId

interface StopBackendInterceptor {
  /** Called before the backend of [host] stops ([restart] false) or restarts; returns once it may go on. */
  suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult
}

enum class StopBackendInterceptorResult { CONTINUE }

/** A contributed interceptor, which the host runs before it stops or restarts a backend. */
class StopBackendInterceptorEntity(override val eid: Int) : Entity {
  companion object : EntityType<StopBackendInterceptorEntity>(StopBackendInterceptorEntity::class, ::StopBackendInterceptorEntity) {
    val interceptorAttr = requiredTransient<StopBackendInterceptor>("interceptor")
  }
}

/** Contributes [interceptor]. */
fun ChangeScope.stopBackendInterceptor(interceptor: StopBackendInterceptor): StopBackendInterceptorEntity =
  new(StopBackendInterceptorEntity) { it[StopBackendInterceptorEntity.interceptorAttr] = interceptor }
