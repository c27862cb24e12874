// Stand-in for the host platform's RPC: remote API descriptors, keyed by the API's class.
package fleet.rpc

import kotlin.reflect.KClass

open class RemoteApiDescriptor<A : Any>(val apiClass: KClass<A>) {
  override fun equals(other: Any?): Boolean = other is RemoteApiDescriptor<*> && other.apiClass == apiClass
  override fun hashCode(): Int = apiClass.hashCode()
  override fun toString(): String = "RemoteApiDescriptor(${apiClass.simpleName})"
}

inline fun <reified A : Any> remoteApiDescriptor(): RemoteApiDescriptor<A> = RemoteApiDescriptor(A::class)
