/*
 * Lists CommandLineLauncher as the one entity type this provider contributes.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

public object CommandLineLauncherEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(
    CommandLineLauncher,
  )
}
