// Stand-in for the host platform's utilities: ids, Either and small collection helpers.
package fleet.util

import fleet.multiplatform.shims.AtomicRef
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

/** An error [E] or a value [V]. */
sealed class Either<out E, out V> {
  data class Value<V>(val v: V) : Either<Nothing, V>()
  data class Error<E>(val e: E) : Either<E, Nothing>()

  val isValue: Boolean get() = this is Value
  val isError: Boolean get() = this is Error
  val valueOrNull: V? get() = (this as? Value)?.v
  val errorOrNull: E? get() = (this as? Error)?.e

  companion object {
    fun <V> value(v: V): Either<Nothing, V> = Value(v)
    fun <E> error(e: E): Either<E, Nothing> = Error(e)
  }
}

val <V> Either<*, V>.value: V get() = (this as Either.Value<V>).v

val <E> Either<E, *>.error: E get() = (this as Either.Error<E>).e

inline fun <E, V, R> Either<E, V>.flatMap(f: (V) -> Either<E, R>): Either<E, R> = when (this) {
  is Either.Value -> f(v)
  is Either.Error -> this
}

/** A token that tells a long computation its job was cancelled. */
class CancellationToken(val job: Job) {
  val isCancelled: Boolean get() = job.isCancelled
}

fun cancellationToken(job: Job): CancellationToken = CancellationToken(job)

fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val list = toList()
  require(list.size <= 1) { "More than one element: $list" }
  return list.firstOrNull()
}

fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? = filter(predicate).singleOrNullOrThrow()

fun AtomicRef<Long>.incrementAndGet(): Long = updateAndGet { it + 1 }

fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
