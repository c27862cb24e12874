/*
 * Registers PtyOutputEntity as the single entity type this provider adds to the database schema.
 */
package fleet.workspace.run.api.pty

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyOutputCollectorEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(PtyOutputEntity)
  }
}
