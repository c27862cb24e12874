package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object LauncherApiEntityTypeProvider : EntityTypeProvider {
  /**
   * The companion objects act as the entity types this provider supplies.
   */
  override val entityTypes: List<EntityType<*>> = listOf(
    TaskLauncherEntity.Companion,
    TaskLauncherModifierEntity.Companion,
    LaunchViewEntity.Companion,
  )
}
