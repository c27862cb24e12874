/*
 * Exposes the output-observer entity type to the entity database through the type-provider hook.
 */
package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyOutputObserverEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(PtyOutputObserverEntity)
  }
}
