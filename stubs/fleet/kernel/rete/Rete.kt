// Stand-in for the host platform's reactive queries (rete): each query is re-evaluated after each change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** A reactive query: the set of its current matches. */
class Query<T>(val matches: () -> Collection<T>)

data class Token<T>(val added: Boolean, val value: T)

sealed interface WithMatchResult<out T> {
  data class Success<T>(val value: T) : WithMatchResult<T>
  data object Failure : WithMatchResult<Nothing>
}

fun <T> WithMatchResult<T>.getOrNull(): T? = (this as? WithMatchResult.Success<T>)?.value

/** The matches after each change, distinct. */
fun <T> Query<T>.asFlow(): Flow<Set<T>> = DB.version.map {
  DB.read {
    try {
      LinkedHashSet(matches())
    }
    catch (e: EntityDoesNotExistException) {
      null
    }
  }
}.filterNotNull().distinctUntilChanged()

fun <E : Entity> EntityType<E>.each(): Query<E> = Query { all() }

operator fun <E : Entity, V> Query<E>.get(attr: Attributes<*>.Attribute<V>): Query<V> = Query { matches().mapNotNull { it[attr] } }

fun <V> queryOf(value: V): Query<V> = Query { listOf(value) }

fun <E : Entity, V> Query<V>.lookup(attr: Attributes<E>.Attribute<V>): Query<E> = Query { matches().flatMap { entities(attr, it) } }

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

fun <T : Any> queryNotNull(f: () -> T?): Query<T> = Query { listOfNotNull(f()) }

fun <T> queryMany(f: () -> Iterable<T>): Query<T> = Query { f().toList() }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { matches().mapNotNull(f) }

suspend fun <T> Query<T>.first(): T = asFlow().first { it.isNotEmpty() }.first()

/** Each distinct match of a single-valued query, as it changes. */
suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) {
  asFlow().collect { set -> set.forEach { f(it) } }
}

suspend fun <T> Query<T>.collectLatest(f: suspend (T) -> Unit) {
  asFlow().collectLatest { set -> set.forEach { f(it) } }
}

/** Matches as they are added and retracted. */
fun <T> Query<T>.tokensFlow(): Flow<Token<T>> = flow {
  var previous = emptySet<T>()
  asFlow().collect { current ->
    (previous - current).forEach { emit(Token(false, it)) }
    (current - previous).forEach { emit(Token(true, it)) }
    previous = current
  }
}

/** Runs [body] for each match while it stays a match. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit) {
  coroutineScope {
    val jobs = HashMap<T, Job>()
    tokensFlow().collect { token ->
      if (token.added) jobs[token.value] = launch { body(token.value) }
      else jobs.remove(token.value)?.cancel()
    }
  }
}
