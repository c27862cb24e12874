/*
 * Exposes the params and modifier serializer entity types to the database through the
 * EntityTypeProvider contract.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object TaskLaunchParamsSerializerEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<out Entity>>
    get() = listOf(
      TaskLaunchParamsSerializerEntity,
      TaskLaunchModifierSerializerEntity,
    )
}
