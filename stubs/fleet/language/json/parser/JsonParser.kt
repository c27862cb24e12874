// Stand-in for the host platform's JSON language parser: a small JSON reader that keeps text ranges.
package fleet.language.json.parser

import andel.text.Text
import fleet.ast.AstNode
import fleet.lang.intellij.common.IntellijMarkersAST
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

class JsonObjectNode(start: Int, end: Int, val properties: List<JsonPropertyNode>) :
  AstNode("OBJECT", start, end, properties)

class JsonArrayNode(start: Int, end: Int, val items: List<AstNode>) : AstNode("ARRAY", start, end, items)

/** `"key": value`; its range runs from the key's opening quote to the end of the value. */
class JsonPropertyNode(val key: String, start: Int, end: Int, val valueNode: AstNode) :
  AstNode("PROPERTY", start, end, listOf(valueNode))

/** A string, number, `true`, `false` or `null`. */
class JsonLiteralNode(start: Int, end: Int, val value: JsonPrimitive) : AstNode("LITERAL", start, end, emptyList())

class JsonParser {
  /**
   * Parses the whole text. The result's root is the file node; its first child holds the top-level
   * values (none for blank text, several for `{} {}`). Text that is not JSON throws
   * IllegalArgumentException. `previous` and `cancellationToken` are accepted and not used: the
   * parse is one synchronous pass.
   */
  fun parse(text: Text, previous: Any?, cancellationToken: Any?): IntellijMarkersAST {
    val source = text.asString()
    val values = Reader(source).readValues()
    val content = AstNode("JSON_CONTENT", 0, source.length, values)
    return IntellijMarkersAST(AstNode("FILE", 0, source.length, listOf(content)))
  }
}

val jsonParser: JsonParser = JsonParser()

/** The only child of this node, or null when it has none or several. */
fun AstNode.singleOrNull(): AstNode? = children.singleOrNull()

/** The property named [key] of an object node (the last one when the key repeats), else null. */
fun AstNode.get(key: String): JsonPropertyNode? = (this as? JsonObjectNode)?.properties?.lastOrNull { it.key == key }

/** The items of an array node; empty for any other node. */
fun AstNode.jsonArrayItemsCursor(): Sequence<AstNode> = (this as? JsonArrayNode)?.items?.asSequence() ?: emptySequence()

/** The JSON value of a value node (a property gives its value's). A repeated key keeps the last value. */
fun AstNode.toJsonElement(): JsonElement = when (this) {
  is JsonObjectNode -> JsonObject(properties.associate { it.key to it.valueNode.toJsonElement() })
  is JsonArrayNode -> JsonArray(items.map { it.toJsonElement() })
  is JsonPropertyNode -> valueNode.toJsonElement()
  is JsonLiteralNode -> value
  else -> throw IllegalArgumentException("$this is not a JSON value")
}

@PublishedApi
internal val gracefulJson: Json = Json {
  isLenient = true
  ignoreUnknownKeys = true
  coerceInputValues = true
}

/**
 * Decodes this node's value through kotlinx.serialization. Graceful decoding is lenient (a number
 * reads as a string), ignores unknown keys and coerces bad enum or null values to defaults.
 */
inline fun <reified T> AstNode.decodeAs(graceful: Boolean = false): T =
  (if (graceful) gracefulJson else Json).decodeFromJsonElement(serializer<T>(), toJsonElement())

private class Reader(private val s: String) {
  private var pos = 0
  private var depth = 0

  fun readValues(): List<AstNode> {
    val values = mutableListOf<AstNode>()
    skipSpace()
    while (pos < s.length) {
      values.add(readValue())
      skipSpace()
    }
    return values
  }

  private fun fail(what: String): Nothing = throw IllegalArgumentException("$what at offset $pos")

  private fun skipSpace() {
    while (pos < s.length && s[pos] in " \t\r\n") pos++
  }

  private fun expect(c: Char) {
    skipSpace()
    if (pos >= s.length || s[pos] != c) fail("Expected '$c'")
    pos++
  }

  private fun readValue(): AstNode {
    skipSpace()
    if (pos >= s.length) fail("Expected a value")
    return when (s[pos]) {
      '{' -> nested { readObject() }
      '[' -> nested { readArray() }
      '"' -> {
        val start = pos
        val value = readString()
        JsonLiteralNode(start, pos, JsonPrimitive(value))
      }
      't' -> readWord("true", JsonPrimitive(true))
      'f' -> readWord("false", JsonPrimitive(false))
      'n' -> readWord("null", JsonNull)
      else -> readNumber()
    }
  }

  private fun <N> nested(read: () -> N): N {
    if (++depth > 512) fail("Nesting too deep")
    return read().also { depth-- }
  }

  private fun readObject(): AstNode {
    val start = pos++
    val properties = mutableListOf<JsonPropertyNode>()
    skipSpace()
    if (pos < s.length && s[pos] == '}') return JsonObjectNode(start, ++pos, properties)
    while (true) {
      skipSpace()
      if (pos >= s.length || s[pos] != '"') fail("Expected a property name")
      val keyStart = pos
      val key = readString()
      expect(':')
      val value = readValue()
      properties.add(JsonPropertyNode(key, keyStart, value.end, value))
      skipSpace()
      if (pos < s.length && s[pos] == ',') pos++ else break
    }
    expect('}')
    return JsonObjectNode(start, pos, properties)
  }

  private fun readArray(): AstNode {
    val start = pos++
    val items = mutableListOf<AstNode>()
    skipSpace()
    if (pos < s.length && s[pos] == ']') return JsonArrayNode(start, ++pos, items)
    while (true) {
      items.add(readValue())
      skipSpace()
      if (pos < s.length && s[pos] == ',') pos++ else break
    }
    expect(']')
    return JsonArrayNode(start, pos, items)
  }

  private fun readString(): String {
    pos++ // opening quote
    val out = StringBuilder()
    while (true) {
      if (pos >= s.length) fail("Unterminated string")
      val c = s[pos++]
      when {
        c == '"' -> return out.toString()
        c < ' ' -> fail("Control character in string")
        c != '\\' -> out.append(c)
        pos >= s.length -> fail("Unterminated string")
        else -> when (val e = s[pos++]) {
          '"', '\\', '/' -> out.append(e)
          'b' -> out.append('\b')
          'f' -> out.append('\u000c')
          'n' -> out.append('\n')
          'r' -> out.append('\r')
          't' -> out.append('\t')
          'u' -> {
            val hex = s.substring(pos, minOf(pos + 4, s.length))
            out.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("Bad \\u escape"))
            pos += 4
          }
          else -> fail("Bad escape '\\$e'")
        }
      }
    }
  }

  private fun readWord(word: String, value: JsonPrimitive): AstNode {
    if (!s.startsWith(word, pos)) fail("Unexpected character '${s[pos]}'")
    val start = pos
    pos += word.length
    return JsonLiteralNode(start, pos, value)
  }

  private fun readNumber(): AstNode {
    val start = pos
    if (s[pos] == '-') pos++
    fun digits(): Int = pos.also { while (pos < s.length && s[pos].isAsciiDigit()) pos++ }.let { pos - it }
    if (pos < s.length && s[pos] == '0') pos++ else if (digits() == 0) fail("Unexpected character")
    if (pos < s.length && s[pos] == '.') {
      pos++
      if (digits() == 0) fail("Expected a digit")
    }
    if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
      pos++
      if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
      if (digits() == 0) fail("Expected a digit")
    }
    // The token is valid JSON, so kotlinx keeps its exact text as an unquoted primitive.
    return JsonLiteralNode(start, pos, Json.parseToJsonElement(s.substring(start, pos)) as JsonPrimitive)
  }

  private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'
}
