// Stand-in for the host platform's project roots and the services that each root offers.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.topology.Service
import fleet.common.topology.ServiceEntity
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach
import fleet.rpc.RemoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

class SharedProjectRootEntity(override val eid: Int) : Entity {
  val id: ProjectRootId by idAttr
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val idAttr = requiredTransient<ProjectRootId>("id")
    val fileAddressAttr = requiredTransient<FileAddress>("fileAddress")
  }
}

/** Runs [body] for each service of [descriptor] registered for a project root, while it stays registered. */
@Suppress("UNCHECKED_CAST")
suspend fun <A : Any> launchOnEachProjectService(
  descriptor: RemoteApiDescriptor<A>,
  body: suspend CoroutineScope.(SharedProjectRootEntity, Service<A>) -> Unit,
) {
  Query {
    ServiceEntity.all().filter { it.descriptor == descriptor }.mapNotNull { s -> s.root?.let { it to s.service as Service<A> } }
  }.launchOnEach { (root, service) -> body(root, service) }
}
