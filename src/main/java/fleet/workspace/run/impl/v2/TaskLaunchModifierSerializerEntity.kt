/*
 * Database entity that maps a modifier kind paired with a launcher id to the serializer registered
 * for that modifier; lookups match on the unique pair.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired

import fleet.common.run.api.v2.TaskLauncherModifierKind

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

class TaskLaunchModifierSerializerEntity(override val eid: EID) : Entity {

  companion object : EntityType<TaskLaunchModifierSerializerEntity>(TaskLaunchModifierSerializerEntity::class,
                                                                    ::TaskLaunchModifierSerializerEntity) {
    /**
     * Unique over the whole pair, so one launcher has at most one serializer per modifier kind.
     */
    val keyAttr = requiredValue(
      "key",
      PairSerializer(TaskLauncherModifierKind.serializer(), String.serializer()),
      Indexing.UNIQUE)

    internal val serializerAttr = requiredTransient<KSerializer<*>>(
      "serializer")

    /**
     * Returns null when no entity holds exactly this kind and launcher id.
     */
    fun entity(kind: TaskLauncherModifierKind, launcherId: String): TaskLaunchModifierSerializerEntity? {
      return entity(keyAttr, kind to launcherId)
    }
  }

  /**
   * The kind is the first half of the stored key pair.
   */
  val kind: TaskLauncherModifierKind
    get() = getRequired(keyAttr).first

  val serializer: KSerializer<*> by serializerAttr
}
