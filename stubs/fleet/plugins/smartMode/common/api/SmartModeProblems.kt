// Stand-in for the host platform's smart mode: problems shown to the user, as shared entities keyed by problem id.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.kernel.SharedChangeScope
import kotlinx.serialization.builtins.serializer

/** A kind of problem: its id and the message shown for it. */
data class SmartModeProblem(val id: String, val message: String)

/** One raised problem; [arg] tells apart instances of the same problem (e.g. the host). */
class SmartModeProblemEntity(override val eid: Int) : Entity {
  val arg: String? by argAttr

  companion object : EntityType<SmartModeProblemEntity>(SmartModeProblemEntity::class, ::SmartModeProblemEntity) {
    val problemIdAttr = requiredValue("problemId", String.serializer(), Indexing.INDEXED)
    val messageAttr = requiredValue("message", String.serializer())
    val argAttr = optionalValue("arg", String.serializer())
  }
}

fun SharedChangeScope.createSmartModeProblemEntity(problem: SmartModeProblem, arg: Any?): SmartModeProblemEntity =
  new(SmartModeProblemEntity) {
    it[SmartModeProblemEntity.problemIdAttr] = problem.id
    it[SmartModeProblemEntity.messageAttr] = problem.message
    it[SmartModeProblemEntity.argAttr] = arg?.toString()
  }

/** Deletes the raised [problem] with [arg]; a null [arg] deletes every instance of it. */
fun SharedChangeScope.deleteSmartModeProblemEntity(problem: SmartModeProblem, arg: Any?) {
  entities(SmartModeProblemEntity.problemIdAttr, problem.id)
    .filter { arg == null || it.arg == arg.toString() }
    .forEach { delete(it) }
}
