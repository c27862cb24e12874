// Stand-in for the host platform's plug-in loader: plug-in scopes, contributions and workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.change
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ContributionPoint

/** The coroutine scope a plug-in lives in; [workers] are the workers it started, by name. */
class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  val workers: MutableMap<String, Job> = ConcurrentHashMap()
}

/** The change in which a plug-in contributes its entities, services and workers. */
interface ContributionScope : ChangeScope {
  val pluginScope: PluginScope
}

/** What the host loads. */
interface Plugin {
  fun ContributionScope.load(pluginScope: PluginScope)
}

private val pluginScopes = ConcurrentHashMap<Plugin, PluginScope>()

/** Loads [plugin] as the host does: one contribution change, then its workers run in its scope. */
suspend fun loadPlugin(plugin: Plugin): PluginScope {
  val pluginScope = PluginScope(SupervisorJob() + Dispatchers.Default)
  pluginScopes[plugin] = pluginScope
  change {
    val scope = object : ContributionScope, ChangeScope by this {
      override val pluginScope = pluginScope
    }
    with(plugin) { scope.load(pluginScope) }
  }
  return pluginScope
}

fun findPluginScope(plugin: Plugin): PluginScope = requireNotNull(pluginScopes[plugin]) { "Plugin $plugin is not loaded" }

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  pluginScope.workers[name] = pluginScope.launch { body() }
}

fun ContributionScope.worker(body: suspend () -> Unit) {
  worker((body as? kotlin.reflect.KCallable<*>)?.name ?: body.toString()) { body() }
}

/** Runs [action] in [scope]'s thread once the entity is deleted. */
fun Entity.onDispose(scope: CoroutineScope, action: () -> Unit) {
  DB.onDispose(this, action)
}
