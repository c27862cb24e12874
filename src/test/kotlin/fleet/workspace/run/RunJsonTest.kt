/*
 * Tests that run configuration JSON held in a document is parsed into task entities, keyed by
 * descriptor id. `Doc` writes the text into one document with a rising timestamp and waits until
 * the configurations entity reports it parsed that exact timestamp, so each call sees its own
 * parse. The tests check names, types, payload keys and source text ranges, in-place updates on
 * edit, dependency errors, and how duplicate or missing names are renamed.
 */
package fleet.workspace.run

import andel.text.Text
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity as Configs
import fleet.common.run.impl.v2.RunJsonTaskEntity as T
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import kotlin.test.Test
import kotlin.test.assertEquals

class RunJsonTest {
  /**
   * Keeps one document across `put` calls so edits land in the same entities.
   */
  private class Doc {
    var doc: DocumentEntity? = null
    var ts = 0L

    /** Sets the document's text as the host does, and answers the tasks parsed from it, by id. */
    suspend fun put(text: String): Map<String, T> {
      // A new timestamp for each call lets the wait below tell this parse from an earlier one.
      val t = ++ts
      // The first call creates the document and marks it as a run configuration document; later
      // calls only replace its text and timestamp.
      val d = change {
        (doc ?: DocumentEntity.new { it[DocumentEntity.textAttr] = Text.fromString(text); it[DocumentEntity.timestampAttr] = t }
          .also { d -> RunConfigDocumentEntity.new { it[RunConfigDocumentEntity.documentAttr] = d } })
          .also { it[DocumentEntity.textAttr] = Text.fromString(text); it[DocumentEntity.timestampAttr] = t }
      }
      doc = d
      val c = waitForNotNull { entity(Configs.documentAttr, d)?.takeIf { it[Configs.parsedDocumentTimestampAttr] == t } }
      // Tasks come from the parsed configurations entity and are keyed by descriptor id, which may
      // differ from the name given in the JSON.
      return entities(T.ownerAttr, c).associateBy { it[T.taskDescriptorAttr]!!.id }
    }
  }

  /**
   * Wraps task objects in a configurations document whose top-level name is "n".
   */
  private fun json(vararg tasks: String) = """{"name": "n", "configurations": [${tasks.joinToString(",\n")}]}"""

  @Test
  fun `job 7-1 and 7-2 - tasks parsed, then updated in place on edit`() = pluginTest {
    val a = """{"name": "a", "type": "command", "program": "x"}"""
    val b = """{"type": "gradle", "name": "b", "dependsOn": ["a"], "args": [1]}"""
    val text = json(a, b)
    val doc = Doc()
    val tasks = doc.put(text)
    assertEquals(setOf("a", "b"), tasks.keys)
    val tb = tasks.getValue("b")
    assertEquals(Either.value("b"), tb[T.nameAttr])
    assertEquals("gradle", tb[T.typeAttr]!!.valueOrNull!!.id)
    // Only keys outside the common ones (name, type, dependsOn) end up in the task payload.
    assertEquals(setOf("args"), tb[T.taskAttr]!!.keys)
    assertEquals(setOf("program"), tasks.getValue("a")[T.taskAttr]!!.keys)
    for ((id, src) in listOf("a" to a, "b" to b)) {
      val r = tasks.getValue(id)[T.textRangeAttr]!!
      // Each task's text range covers exactly its JSON object in the document.
      assertEquals(src, text.substring(r.start, r.end))
    }
    assertEquals(Either.value(listOf(TaskDescriptor("a"))), tb[T.dependenciesAttr])

    val b2 = """{"name": "b", "type": "npm", "dependsOn": ["a"]}"""
    val text2 = json(b2)
    val edited = doc.put(text2)
    assertEquals(setOf("b"), edited.keys)
    // The edited task is the same entity as before, updated in place: new type, new range, and a
    // dependency error because "a" is gone.
    assertEquals(tb, edited["b"])
    assertEquals("npm", tb[T.typeAttr]!!.valueOrNull!!.id)
    assertEquals(text2.indexOf(b2), tb[T.textRangeAttr]!!.start)
    assertEquals(Either.error(InternalTaskError.UnknownTaskName("a")), tb[T.dependenciesAttr])
  }

  @Test
  fun `job 7-3 - duplicate and missing names, ambiguous dependency, text that is not JSON`() = pluginTest {
    val doc = Doc()
    val tasks = doc.put(json(
      """{"name": "a", "type": "t"}""", """{"name": "a", "type": "t"}""", """{"name": "a#1", "type": "t"}""",
      """{"name": "<unknown_task>#0", "type": "t"}""", """{"type": "t"}""", """{"name": "c", "dependsOn": ["a"]}""",
    ))
    // The second "a" becomes "a#2" because "a#1" is already taken; the nameless task likewise
    // becomes "<unknown_task>#1".
    assertEquals(setOf("a", "a#2", "a#1", "<unknown_task>#0", "<unknown_task>#1", "c"), tasks.keys)
    assertEquals("no name provided", tasks.getValue("<unknown_task>#1")[T.nameAttr]!!.errorOrNull!!.message)
    assertEquals("no type provided", tasks.getValue("c")[T.typeAttr]!!.errorOrNull!!.message)
    // Two tasks share the name "a", so depending on "a" is ambiguous.
    assertEquals(Either.error(InternalTaskError.AmbiguousTaskName("a")), tasks.getValue("c")[T.dependenciesAttr])
    // Text that is not valid JSON yields no tasks; the next valid text parses again.
    assertEquals(emptyMap(), doc.put("""{"configurations": [{"name": "a"}"""))
    assertEquals(setOf("a"), doc.put(json("""{"name": "a"}""")).keys)
  }
}
