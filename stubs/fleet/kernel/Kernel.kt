// Stand-in for the host platform's kernel: changes, shared changes, reactive reads and entity lifetimes.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.UID
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Applies [f] atomically; reactive reads see it once it is done. */
suspend fun <T> change(f: ChangeScope.() -> T): T = DB.write(f)

interface SharedChangeScope : ChangeScope {
  /** The entity of [type] whose [attr] is [value], created when there is none; [init] runs on it either way. */
  fun <E : Entity, T> upsert(type: EntityType<E>, attr: Attributes<*>.Required<T>, value: T, init: (EntityBuilder<E>) -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val existing = com.jetbrains.rhizomedb.entities(attr as Attributes<Entity>.Attribute<T>, value).firstOrNull { type.kClass.isInstance(it) } as E?
    return existing?.also { init(EntityBuilder(it)) } ?: type.new { it[attr] = value; init(it) }
  }
}

/** Shared and local parts are one store here: the block runs in the same change. */
fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = (this as? SharedChangeScope ?: com.jetbrains.rhizomedb.ChangeScopeImpl).f()

object Durable : Mixin<Entity>(Entity::class) {
  val id = requiredValue("id", UID.serializer(), Indexing.UNIQUE)
}

open class DurableEntityType<E : Entity>(kClass: KClass<E>, constructor: (EID) -> E, vararg mixins: Mixin<*>) :
  EntityType<E>(kClass, constructor, *mixins)

data class DurableRef<E : Entity>(val uid: UID) {
  @Suppress("UNCHECKED_CAST")
  fun derefOrNull(): E? = uid.byUidOrNull() as E?
}

fun deprecatedUid(entity: Entity): UID = requireNotNull(entity[Durable.id]) { "No uid for $entity" }

fun UID.byUidOrNull(): Entity? = entity(Durable.id, this)

private fun <T> evaluate(f: () -> T): Result<T> = DB.read {
  try {
    Result.success(f())
  }
  catch (e: EntityDoesNotExistException) {
    Result.failure(e)
  }
}

/** Re-evaluates [f] after each change and emits its distinct values. */
fun <T> queryAsFlow(f: () -> T): Flow<T> =
  DB.version.map { evaluate(f) }.filter { it.isSuccess }.map { it.getOrThrow() }.distinctUntilChanged()

suspend fun waitFor(condition: () -> Boolean) {
  DB.version.first { evaluate(condition).getOrDefault(false) }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T = queryAsFlow(f).first { it != null }!!

suspend fun <T : Any> waitForNotNullWithTimeout(timeoutMillis: Long, f: () -> T?): T = withTimeout(timeoutMillis) { waitForNotNull(f) }

class EntitiesDeletedException(entities: List<Entity>) : CancellationException("Deleted: $entities")

/** Runs [body], cancelling it as soon as one of [entities] is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T {
  val list = entities.toList()
  if (!list.all { it.exists() }) throw EntitiesDeletedException(list)
  return coroutineScope {
    val result = async { body() }
    val watcher = launch {
      waitFor { !list.all { it.exists() } }
      result.cancel(EntitiesDeletedException(list))
    }
    try {
      result.await()
    }
    finally {
      watcher.cancel()
    }
  }
}

suspend fun <T> tryWithEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): WithMatchResult<T> =
  try {
    WithMatchResult.Success(withEntities(*entities, body = body))
  }
  catch (e: EntitiesDeletedException) {
    WithMatchResult.Failure
  }

/** Launches [block], within the lifetime of [entities] when some are given. */
fun CoroutineScope.saga(vararg entities: Entity, block: suspend CoroutineScope.() -> Unit): Job = launch {
  try {
    withEntities(*entities, body = block)
  }
  catch (e: EntitiesDeletedException) {
  }
}

/** Runs [body] for each entity of the type, each until the entity is deleted. */
suspend fun <E : Entity> EntityType<E>.launchOnEachEntity(body: suspend CoroutineScope.(E) -> Unit) {
  each().launchOnEach(body)
}
