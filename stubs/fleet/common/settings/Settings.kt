// Stand-in for the host platform's settings: per-host values kept as entities, falling back to the default.
package fleet.common.settings

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getRequired
import fleet.api.HostId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class Setting<T>(val key: String, val serializer: KSerializer<T>, val defaultValue: T)

/** A setting's value on one host, as JSON. */
class HostSettingEntity(override val eid: Int) : Entity {
  companion object : EntityType<HostSettingEntity>(HostSettingEntity::class, ::HostSettingEntity) {
    val keyAttr = requiredValue("key", String.serializer(), Indexing.INDEXED)
    val hostIdAttr = requiredValue("hostId", String.serializer())
    val valueAttr = requiredValue("value", JsonElement.serializer())
  }
}

/** The value of [key] on [hostId], or its default when the host has none; a reactive read. */
fun <T> queryHostSettings(key: Setting<T>, hostId: HostId): T =
  entities(HostSettingEntity.keyAttr, key.key)
    .firstOrNull { it.getRequired(HostSettingEntity.hostIdAttr) == hostId }
    ?.let { Json.decodeFromJsonElement(key.serializer, it.getRequired(HostSettingEntity.valueAttr)) }
  ?: key.defaultValue
