// Stand-in for the host platform's run API: run configurations, among them those provided by backends.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import fleet.api.Directory
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.protocol.run.TaskType
import kotlinx.serialization.builtins.serializer

interface RunConfigEntity : Entity {
  val name: String get() = getRequired(NameAttr)

  companion object : Mixin<RunConfigEntity>(RunConfigEntity::class) {
    val NameAttr = requiredValue("name", String.serializer(), Indexing.INDEXED)
    val TypeAttr = requiredValue("type", TaskType.serializer())
  }
}

/** A run configuration that a backend reported for a project root. */
class ProvidedRunConfigEntity(override val eid: Int) : RunConfigEntity {
  companion object : EntityType<ProvidedRunConfigEntity>(ProvidedRunConfigEntity::class, ::ProvidedRunConfigEntity, RunConfigEntity) {
    val SharedProjectRootEntityAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
    val LocationAttr = requiredValue("location", Directory.serializer())
    val GroupEntityAttr = requiredRef<ProvidedRunConfigGroupEntity>("group", RefFlags.CASCADE_DELETE_BY)
    val OwnerAttr = requiredRef<Entity>("owner")
  }
}
