/*
 * Lists OutputAttacherEntity as the one entity type this provider contributes.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

public object AttachApiImplEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(
    OutputAttacherEntity,
  )
}
