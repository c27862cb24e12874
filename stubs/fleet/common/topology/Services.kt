// Stand-in for the host platform's service registry: services are entities that callers look up.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.Query
import fleet.rpc.RemoteApiDescriptor

data class Endpoint(val route: String)

data class ServiceProvider(val providerPresentableName: String, val endpoint: Endpoint)

class Service<A : Any>(val api: A, val provider: ServiceProvider)

/** A registered service, of the workspace, of a project root or of a host. */
class ServiceEntity(override val eid: Int) : Entity {
  val descriptor: RemoteApiDescriptor<*> by descriptorAttr
  val service: Service<*> by serviceAttr
  val root: SharedProjectRootEntity? by rootAttr
  val hostId: HostId? by hostIdAttr

  companion object : EntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    val descriptorAttr = requiredTransient<RemoteApiDescriptor<*>>("descriptor")
    val serviceAttr = requiredTransient<Service<*>>("service")
    val rootAttr = optionalRef<SharedProjectRootEntity>("root", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
    val hostIdAttr = optionalTransient<HostId>("hostId")
  }
}

class ServiceRegistrar(val changeScope: ChangeScope, val name: String)

fun <A : Any> ServiceRegistrar.register(descriptor: RemoteApiDescriptor<A>, impl: A) {
  changeScope.registerService(descriptor, impl, name)
}

fun <A : Any> ChangeScope.registerService(
  descriptor: RemoteApiDescriptor<A>,
  impl: A,
  providerName: String,
  root: SharedProjectRootEntity? = null,
  hostId: HostId? = null,
): ServiceEntity = ServiceEntity.new {
  it[ServiceEntity.descriptorAttr] = descriptor
  it[ServiceEntity.serviceAttr] = Service(impl, ServiceProvider(providerName, Endpoint("$providerName/${descriptor.apiClass.simpleName}")))
  it[ServiceEntity.rootAttr] = root
  it[ServiceEntity.hostIdAttr] = hostId
}

@Suppress("UNCHECKED_CAST")
fun <A : Any> each(descriptor: RemoteApiDescriptor<A>): Query<Service<A>> =
  Query { ServiceEntity.all().filter { it.descriptor == descriptor && it.root == null && it.hostId == null }.map { it.service as Service<A> } }
