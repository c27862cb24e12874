/*
 * Keeps a parsed copy of each run.json document in the shared database. A worker reparses a
 * document whenever its text changes. readFleetJsonRunConfiguration turns the text into a config
 * name plus configuration objects with their text ranges. parsedPartially gives each configuration
 * a unique task id, and resolvedByName then turns its dependsOn names into those ids, so the two
 * must run in that order. The result is written back in one change: the document entity and its
 * tasks are updated in place when they exist, and tasks that no longer appear are deleted.
 */
package fleet.workspace.run.impl.v2

import andel.text.Text
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists
import fleet.ast.textRange
import fleet.common.document.timestamp
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.common.run.impl.v2.asEither
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.get
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryNotNull
import fleet.kernel.shared
import fleet.lang.intellij.common.IntellijMarkersAST
import fleet.language.json.parser.decodeAs
import fleet.language.json.parser.get
import fleet.language.json.parser.jsonArrayItemsCursor
import fleet.language.json.parser.jsonParser
import fleet.language.json.parser.singleOrNull
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import fleet.util.async.catching
import fleet.util.cancellationToken
import fleet.util.error
import fleet.util.flatMap
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow
import fleet.util.value
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.coroutineContext

fun ContributionScope.runJsonParser() {
  worker("run json parser") {
    // Starts one collection per run config document; the query yields the entity with its current
    // text, and nothing once the entity no longer exists.
    RunConfigDocumentEntity.each()[RunConfigDocumentEntity.documentAttr].launchOnEach { runJson ->
      queryNotNull {
        runJson.takeIfExists()?.let { it to it.text }
      }.collectLatest { (doc, text) ->
        catching {
          // Read once and stored both on a newly created configurations entity and on an existing
          // one.
          val docTimestamp = doc.timestamp

          logger.trace { "Reparsing run.json $doc" }

          // Parse failures never reach here, because the reader catches them and returns an empty
          // result; failures from the steps below are logged by the onFailure handler.
          val (configName, configurations) = readFleetJsonRunConfiguration(text)

          val partiallyParsedTasks = configurations.parsedPartially()
          val sortedTasks = partiallyParsedTasks.resolvedByName()

          logger.trace { "Parsed ${sortedTasks.size} tasks in run.json $doc" }

          change {
            shared {
              // Reuses the configurations entity already tied to this document or creates one;
              // name and timestamp are reassigned in both cases.
              val parsedDocument = entity(RunJsonConfigurationsEntity.documentAttr, doc)
                                   ?: RunJsonConfigurationsEntity(doc, docTimestamp, configName)
              parsedDocument[RunJsonConfigurationsEntity.configNameAttr] = configName
              parsedDocument[RunJsonConfigurationsEntity.parsedDocumentTimestampAttr] = docTimestamp

              val savedTasks: MutableSet<RunJsonTaskEntity> = mutableSetOf()
              sortedTasks.forEach { (taskMetadata, deps) ->
                val (
                  taskDescriptor,
                  name,
                  type,
                  task,
                  textRange
                ) = taskMetadata

                // Matches the previous task by its id within this document only; if more than one
                // matches, the call throws and the whole update is logged as a failure.
                val prevTaskDescriptorEntity = entities(RunJsonTaskEntity.taskDescriptorAttr, taskDescriptor)
                  .filter { it.owner == parsedDocument }
                  .singleOrNullOrThrow()

                // Updating the existing entity keeps its identity stable across reparses instead
                // of replacing it.
                val taskDescriptorEntity = if (prevTaskDescriptorEntity != null) {
                  prevTaskDescriptorEntity.also {
                    it[RunJsonTaskEntity.nameAttr] = name
                    it[RunJsonTaskEntity.textRangeAttr] = textRange
                    it[RunJsonTaskEntity.typeAttr] = type
                    it[RunJsonTaskEntity.taskAttr] = task
                    it[RunJsonTaskEntity.dependenciesAttr] = deps
                  }
                }
                else {
                  RunJsonTaskEntity(
                    parsedDocument,
                    taskDescriptor,
                    name,
                    textRange,
                    type,
                    task,
                    deps
                  )
                }

                savedTasks.add(taskDescriptorEntity)
              }

              // Removes this document's tasks that the current parse did not produce, such as a
              // task deleted from the file.
              entities(RunJsonTaskEntity.ownerAttr, parsedDocument)
                .forEach { existingTask ->
                  if (existingTask !in savedTasks) {
                    delete(existingTask)
                  }
                }
            }
          }
        }.onFailure { e ->
          logger.error(e) { "Failed to parse run.json $doc" }
        }
      }
    }
  }
}

/**
 * Works in two passes: the first gathers every valid name, and the second assigns ids so a
 * generated suffix never collides with a name written anywhere in the list. For example, with
 * names a, a, a#1, the first a gets id a, the second gets a#2 because a#1 is already taken, and
 * the third keeps a#1.
 */
internal fun List<ConfigurationWithOffset>.parsedPartially(): List<TaskNode<String>> {
  val allNames = mutableSetOf<String>()

  val partiallyParsed = this.map { (config, textRange) ->
    val name = RunJsonSpecialProp.Name.retriveFrom(config)
    val type = RunJsonSpecialProp.Type.retriveFrom(config)
    val dependencies = RunJsonSpecialProp.Dependencies.retriveFrom(config)
    // Only the remaining keys become task properties; the name, type and dependsOn keys are read
    // separately above.
    val taskProperties = JsonObject(config.filterKeys { key -> key !in arrayOf("name", "type", "dependsOn") })

    name.valueOrNull?.let { allNames.add(it) }

    // The id set here is overwritten for every node in the second pass below.
    TaskNode(
      payload = TaskPayload(
        TaskDescriptor(""),
        name,
        type,
        taskProperties,
        textRange
      ),
      deps = dependencies
    )
  }

  // Holds the ids handed out so far; a name already present marks a duplicate.
  val seen = mutableSetOf<Any>()
  var unknownTaskIdx = 0
  return partiallyParsed.map { taskNode ->
    if (taskNode.payload.name.isValue) {
      val name = taskNode.payload.name.value
      if (name in seen) {
        // pick the first free "<name>#<n>" suffix for duplicated names
        var num = 1
        while (allNames.contains("$name#$num")) {
          num++
        }

        val id = TaskDescriptor("$name#$num")
        seen.add(id.id)
        allNames.add(id.id)
        return@map taskNode.copy(
          payload = taskNode.payload.copy(
            id = id
          )
        )
      }
      else {
        seen.add(name)
        allNames.add(name)
        return@map taskNode.copy(
          payload = taskNode.payload.copy(
            id = TaskDescriptor(name)
          )
        )
      }
    }
    else {
      // Tasks without a valid name get the lowest unknown-task index not yet used as an id; adding
      // each chosen id to allNames makes the next search skip it.
      while (allNames.contains(errorTaskId(unknownTaskIdx).id)) {
        unknownTaskIdx += 1
      }
      val id = errorTaskId(unknownTaskIdx)
      seen.add(id.id)
      allNames.add(id.id)
      return@map taskNode.copy(
        payload = taskNode.payload.copy(
          id = id
        )
      )
    }
  }
}

private fun errorTaskId(idx: Int): TaskDescriptor {
  return TaskDescriptor("<unknown_task>#$idx")
}

/**
 * Builds a name-to-id map in which any name shared by two tasks maps to AmbiguousTaskName instead
 * of an id.
 */
internal fun List<TaskNode<String>>.resolvedByName(): List<TaskNode<TaskDescriptor>> {
  val seen = mutableMapOf<String, Either<InternalTaskError, TaskDescriptor>>()
  this.forEach {
    val name = it.payload.name.valueOrNull ?: return@forEach
    if (name in seen) {
      seen[name] = InternalTaskError.AmbiguousTaskName(name).asEither()
    }
    else {
      seen[name] = Either.value(it.payload.id)
    }
  }

  // Each dependency list resolves as a whole: for dependsOn a, b with no task named b, the list
  // becomes UnknownTaskName(b). An already failed dependency list stays as it is.
  return this.map { (payload, deps) ->
    TaskNode(
      payload = payload,
      deps = deps.flatMap { names ->
        val ids = names.map { name ->
          val resolved = seen[name] ?: return@flatMap InternalTaskError.UnknownTaskName(name).asEither()
          if (resolved.isError) {
            return@flatMap Either.error(resolved.error)
          }
          resolved.value
        }
        Either.value(ids)
      }
    )
  }
}

/**
 * Created on first use and shared by the parser and the worker.
 */
internal val logger by lazy {
  KLoggers.logger(RawRunJson::class)
}

internal suspend fun readFleetJsonRunConfiguration(content: Text): RawRunJson =
  try {
    val parsed = jsonParser.parse(content, null, cancellationToken(coroutineContext.job))
    val root = (parsed as IntellijMarkersAST).root().firstChild()
    val jsonRoot = root?.singleOrNull()
    if (jsonRoot == null) {
      logger.info { "Couldn't parse run configuration content as it consists of more than one node" }
    }
    // Yields null when the name key is missing or its value does not decode as a string.
    val configName: String? =
      jsonRoot?.get("name")?.valueNode?.decodeAs<String>(graceful = true)
    val configurationsWithOffsets: List<ConfigurationWithOffset> =
      jsonRoot?.get("configurations")?.valueNode?.jsonArrayItemsCursor()?.mapNotNull { item ->
        runCatching {
          // Keeps each item's source range so a stored task can point back into the document.
          ConfigurationWithOffset(item.decodeAs<JsonObject>(graceful = true), item.textRange)
        }.getOrNull()
      }?.toList() ?: emptyList()
    RawRunJson(configName, configurationsWithOffsets)
  }
  catch (e: Exception) {
    logger.info(e) { "Couldn't parse run configuration content" }
    // Any exception while parsing gives an empty result, so the worker still writes an update and
    // deletes the document's previous tasks.
    RawRunJson.EMPTY
  }
