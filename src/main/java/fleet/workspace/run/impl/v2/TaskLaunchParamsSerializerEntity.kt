package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class TaskLaunchParamsSerializerEntity(override val eid: EID) : Entity {

  companion object : EntityType<TaskLaunchParamsSerializerEntity>(TaskLaunchParamsSerializerEntity::class,
                                                                  ::TaskLaunchParamsSerializerEntity) {
    /**
     * Unique, so each launcher id maps to at most one params serializer.
     */
    val idAttr = requiredValue(
      "id",
      String.serializer(),
      Indexing.UNIQUE)

    /**
     * Holds the serializer object itself, since serializers are not encoded.
     */
    internal val serializerAttr = requiredTransient<KSerializer<*>>("serializer")
  }

  val id:String by Companion.idAttr

  val serializer:KSerializer<*> by Companion.serializerAttr
}
