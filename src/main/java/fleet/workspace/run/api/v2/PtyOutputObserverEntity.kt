/*
 * Stores one registered output observer: the launcher id it applies to, indexed for lookup, and
 * its factory.
 */
package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

internal class PtyOutputObserverEntity(override val eid: Int) : Entity {
  companion object : EntityType<PtyOutputObserverEntity>(PtyOutputObserverEntity::class, ::PtyOutputObserverEntity) {
    val typeAttr = requiredValue("type", String.serializer(), Indexing.INDEXED)
    /**
     * The factory is a transient value, held in memory and not serialized.
     */
    val listenerAttr = requiredTransient<(OutputObserverScope<Any?>) -> PtyOutputObserver>("listener")
  }

  val listener by listenerAttr
}
