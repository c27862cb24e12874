package fleet.workspace.run.api

import com.jetbrains.rhizomedb.EntityType

import fleet.protocol.run.AlacrittyProcess

/**
 * Terminal output of a process whose terminal is emulated by the host; its screen and history
 * arrive as updates from the process.
 */
class AlacrittyOutputEntity(override val eid: Int) : TerminalOutputEntity {
  companion object : EntityType<AlacrittyOutputEntity>(AlacrittyOutputEntity::class, ::AlacrittyOutputEntity, TerminalOutputEntity) {
    /**
     * Transient: the live process is held in memory, not serialized.
     */
    val processAttr = requiredTransient<AlacrittyProcess>("process")
  }

  val process: AlacrittyProcess by processAttr
}
