// Stand-in for the host platform's v2 run API internals: the shared state of a launch's pty output and its view.
package fleet.common.run.api.v2.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getRequired
import fleet.common.run.api.v2.TaskIdentifier
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.PtyOutputViewLocation
import fleet.navigation.common.api.ViewLocation
import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** An entity of a launch, known by the launch's uid before or after the launch entity exists. */
interface EntityWithLazyLaunchEntityRef : Entity {
  val launchUid: UID get() = getRequired(launchUidAttr)

  companion object : Mixin<EntityWithLazyLaunchEntityRef>(EntityWithLazyLaunchEntityRef::class) {
    val launchUidAttr = requiredValue("launchUid", UID.serializer(), Indexing.INDEXED)

    fun byLaunchId(launchUid: UID): Set<EntityWithLazyLaunchEntityRef> = com.jetbrains.rhizomedb.entities(launchUidAttr, launchUid)
  }
}

/**
 * The state of a pty output of a launch: which output and flavor, the task writing to it, where it is shown
 * (the view type id and the location as JSON) and its progress (-1 indeterminate, 0..1, none).
 */
class PtyOutputStateEntity<T>(override val eid: Int) : EntityWithLazyLaunchEntityRef {
  val ptyOutput: PtyOutput by ptyOutputAttr
  val ptyOutputFlavor: PtyOutputFlavor? by ptyOutputFlavorAttr

  /** Shows it at [viewLocation], whose flavor becomes this state's flavor. */
  fun <U : PtyOutputViewLocation> updateViewLocation(viewLocation: ViewLocation<U>, serializer: KSerializer<U>) {
    DB.write {
      this@PtyOutputStateEntity[viewTypeIdAttr] = viewLocation.id
      this@PtyOutputStateEntity[viewLocationAttr] = Json.encodeToJsonElement(serializer, viewLocation.location)
      this@PtyOutputStateEntity[ptyOutputFlavorAttr] = viewLocation.location.flavor
    }
  }

  fun updateActiveTask(taskIdentifier: TaskIdentifier) {
    DB.write { this@PtyOutputStateEntity[activeTaskAttr] = taskIdentifier }
  }

  companion object : EntityType<PtyOutputStateEntity<*>>(PtyOutputStateEntity::class, { PtyOutputStateEntity<Any?>(it) }, EntityWithLazyLaunchEntityRef) {
    val ptyOutputAttr = requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.INDEXED)
    val ptyOutputFlavorAttr = optionalValue("ptyOutputFlavor", String.serializer())
    val activeTaskAttr = requiredValue("activeTask", TaskIdentifier.serializer())
    val viewTypeIdAttr = requiredValue("viewTypeId", String.serializer())
    val viewLocationAttr = requiredValue("viewLocation", JsonElement.serializer())
    val progressAttr = optionalValue("progress", Float.serializer())

    fun byPtyOutput(ptyOutput: PtyOutput, flavor: PtyOutputFlavor?): PtyOutputStateEntity<*>? =
      com.jetbrains.rhizomedb.entities(ptyOutputAttr, ptyOutput).firstOrNull { it.ptyOutputFlavor == flavor }
  }
}

fun <U : PtyOutputViewLocation> ChangeScope.PtyOutputStateEntity(
  ptyOutput: PtyOutput,
  launchUid: UID,
  taskIdentifier: TaskIdentifier,
  viewLocation: ViewLocation<U>,
  serializer: KSerializer<U>,
): PtyOutputStateEntity<*> = new(PtyOutputStateEntity) {
  it[EntityWithLazyLaunchEntityRef.launchUidAttr] = launchUid
  it[PtyOutputStateEntity.ptyOutputAttr] = ptyOutput
  it[PtyOutputStateEntity.ptyOutputFlavorAttr] = viewLocation.location.flavor
  it[PtyOutputStateEntity.activeTaskAttr] = taskIdentifier
  it[PtyOutputStateEntity.viewTypeIdAttr] = viewLocation.id
  it[PtyOutputStateEntity.viewLocationAttr] = Json.encodeToJsonElement(serializer, viewLocation.location)
}
