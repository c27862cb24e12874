// Stand-in for the host platform's RPC channel utilities.
package fleet.rpc.core.util

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce

/** A channel of [f] applied to each element, closed when this one is. */
@OptIn(DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T, R> ReceiveChannel<T>.map(f: (T) -> R): ReceiveChannel<R> = GlobalScope.produce {
  for (element in this@map) send(f(element))
}
