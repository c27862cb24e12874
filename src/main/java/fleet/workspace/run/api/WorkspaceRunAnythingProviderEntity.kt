/*
 * Stores legacy run-anything providers as entities. Each entity pairs a serializable
 * RunAnythingProviderId with a transient provider object, so the id can be indexed and looked up
 * while the provider instance stays in memory.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunAnythingProviderId

@ContributionPoint
@Deprecated("Legacy run api. In new run api, use run anything DSL.")
data class WorkspaceRunAnythingProviderEntity(override val eid: EID) : Entity {

  val id: RunAnythingProviderId by IdAttr
  val provider: WorkspaceRunAnythingProvider by ProviderAttr

  companion object : EntityType<WorkspaceRunAnythingProviderEntity>(WorkspaceRunAnythingProviderEntity::class, ::WorkspaceRunAnythingProviderEntity) {
    /**
     * Indexing.UNIQUE lets an entity be found by its id and keeps two entities from sharing the
     * same id.
     */
    val IdAttr = requiredValue("id", RunAnythingProviderId.serializer(), Indexing.UNIQUE)
    val ProviderAttr = requiredTransient<WorkspaceRunAnythingProvider>("provider")
  }
}
