/*
 * Exposes the three launcher entity types through rhizomedb's EntityTypeProvider interface.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object LauncherApiEntityTypeProvider : EntityTypeProvider {
  /**
   * Each entry is the companion object of an entity class.
   */
  override val entityTypes: List<EntityType<*>> = listOf(
    TaskLauncherEntity,
    TaskLauncherModifierEntity,
    LaunchViewEntity,
  )
}
