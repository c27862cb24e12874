package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

import fleet.api.exec.ExecApiProcess

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.builtins.serializer

/**
 * Terminal output of a process run through the exec API and emulated in this process. Bytes sent
 * to input are written to the process.
 */
class PtyOutputEntity(override val eid: Int) : TerminalOutputEntity {
  companion object : EntityType<PtyOutputEntity>(PtyOutputEntity::class, ::PtyOutputEntity, TerminalOutputEntity) {
    /**
     * Transient: the live process and its input channel are held in memory, not serialized.
     */
    val execApiProcessAttr = requiredTransient<ExecApiProcess>("execApiProcess")
    val inputAttr = requiredTransient<Channel<ByteArray>>("input")

    /**
     * Without an initial size the emulator starts at its default size.
     */
    val initialDisplayWidthAttr = optionalValue("initialDisplayWidth", Int.serializer())
    val initialDisplayHeightAttr = optionalValue("initialDisplayHeight", Int.serializer())
  }

  val execApiProcess: ExecApiProcess by execApiProcessAttr
  val input: Channel<ByteArray> by inputAttr
  val initialDisplayWidth: Int? by initialDisplayWidthAttr
  val initialDisplayHeight: Int? by initialDisplayHeightAttr
}
