package fleet.workspace.run

import fleet.workspace.run.example.runExample
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ExampleTest {
  private suspend fun run(task: String, vararg lines: String): Pair<Int, List<String>> {
    val file = File(tempDir().path.path, "run.json")
    file.writeText("""{"configurations": [${lines.joinToString(",")}]}""")
    val bytes = ByteArrayOutputStream()
    return runExample(listOf(file.path, task), PrintStream(bytes, true)) to bytes.toString().lines()
  }

  @Test
  fun `the example runs a task after its dependency and exits by the steps' statuses`() = pluginTest {
    val a = """{"type": "command", "name": "a", "program": "sh", "args": ["-c", "echo one > f; echo A"]}"""
    val b = """{"type": "command", "name": "b", "dependsOn": ["a"], "program": "sh", "args": ["-c", "cat f; echo B"]}"""
    val (code, out) = run("b", a, b)
    assertEquals(0, code, "$out")
    assertEquals(listOf("A", "one", "B"), out.filter { it in setOf("A", "one", "B") })
    assertContains(out, "b: Finished(exitStatus=ExitCode(code=0))")

    val (failed, failedOut) = run("c", """{"type": "command", "name": "c", "program": "sh", "args": ["-c", "exit 3"]}""")
    assertEquals(1, failed)
    assertContains(failedOut, "c: Finished(exitStatus=ExitCode(code=3))")

    val (unknown, unknownOut) = run("x", a)
    assertEquals(2, unknown)
    assertContains(unknownOut, "Unknown task: x")

    val lint = """{"type": "command", "name": "lint", "program": "sh", "args": ["-c", "echo LINT"]}"""
    val all = """{"type": "command", "name": "all", "dependsOn": ["lint", "nope"], "program": "sh", "args": ["-c", "echo ALL"]}"""
    val (broken, brokenOut) = run("all", lint, lint, all)
    assertEquals(1, broken)
    assertContains(brokenOut, "all  command  error: More than one task is named 'lint'")
    assertEquals(listOf(), brokenOut.filter { it == "ALL" || it == "LINT" })
  }
}
