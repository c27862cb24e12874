// Stand-in for the host platform's channel utilities.
package fleet.util.channels

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.SelectBuilder
import kotlinx.coroutines.selects.select

fun <T> channels(capacity: Int = Channel.RENDEZVOUS, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Pair<SendChannel<T>, ReceiveChannel<T>> {
  val channel = Channel<T>(capacity, onBufferOverflow)
  return channel to channel
}

/** Runs [block], then closes the channel, with the failure if there was one. */
inline fun <C : SendChannel<*>, R> C.use(block: (C) -> R): R {
  var cause: Throwable? = null
  try {
    return block(this)
  }
  catch (e: Throwable) {
    cause = e
    throw e
  }
  finally {
    close(cause)
  }
}

/** Runs [block], then cancels the channels. */
suspend fun <R> consumeAll(vararg channels: ReceiveChannel<*>, block: suspend () -> R): R =
  try {
    block()
  }
  finally {
    channels.forEach { it.cancel() }
  }

/** Selects from [builder] until every channel is closed, then cancels them. */
suspend fun consumeAllAndSelect(vararg channels: ReceiveChannel<*>, builder: SelectBuilder<Unit>.() -> Unit) {
  consumeAll(*channels) {
    while (!channels.all { it.isClosedForReceive }) {
      try {
        select(builder)
      }
      catch (e: kotlinx.coroutines.channels.ClosedReceiveChannelException) {
        if (channels.any { it.isClosedForReceive }) break
      }
    }
  }
}
