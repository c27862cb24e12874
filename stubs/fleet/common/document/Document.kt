// Stand-in for the host platform's documents: an entity holding a text and the timestamp of its last edit.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getRequired
import kotlinx.serialization.builtins.serializer

class DocumentEntity(override val eid: Int) : Entity {
  val text: Text by textAttr

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredTransient<Text>("text")
    val timestampAttr = requiredValue("timestamp", Long.serializer())
  }
}

val DocumentEntity.timestamp: Long
  get() = getRequired(DocumentEntity.timestampAttr)
