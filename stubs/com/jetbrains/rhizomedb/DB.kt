// Stand-in for the host platform's entity database (rhizomedb): one in-memory store for the process.
package com.jetbrains.rhizomedb

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The store: every entity with its attribute values. Reads and changes run under one lock; each
 * finished change bumps [version], which reactive reads follow.
 */
object DB {
  private class Record(val type: EntityType<*>, val entity: Entity, val values: LinkedHashMap<Attributes<*>.Attribute<*>, Any?>)

  private val lock = ReentrantLock()
  private val records = LinkedHashMap<EID, Record>()
  private var nextEid = 1
  private var depth = 0
  private val disposeHooks = HashMap<EID, MutableList<() -> Unit>>()
  private val pendingHooks = ArrayList<() -> Unit>()
  private val _version = MutableStateFlow(0L)
  val version: StateFlow<Long> get() = _version

  fun <T> read(f: () -> T): T = lock.withLock(f)

  fun <T> write(f: ChangeScope.() -> T): T {
    val (result, hooks) = lock.withLock {
      depth++
      try {
        ChangeScopeImpl.f()
      }
      finally {
        depth--
      }.let { r ->
        if (depth == 0) {
          _version.value++
          val hooks = pendingHooks.toList()
          pendingHooks.clear()
          r to hooks
        }
        else r to emptyList()
      }
    }
    hooks.forEach { it() }
    return result
  }

  internal fun exists(entity: Entity): Boolean = records[entity.eid]?.entity == entity

  internal fun valueOf(entity: Entity, attr: Attributes<*>.Attribute<*>): Any? =
    records[entity.eid]?.takeIf { it.entity == entity }?.values?.get(attr)

  @Suppress("UNCHECKED_CAST")
  internal fun <E : Entity> entitiesOf(type: Attributes<E>): Set<E> =
    records.values.filter { it.type === type || it.type.mixins.any { m -> m === type } }.mapTo(LinkedHashSet<E>()) { it.entity as E }

  @Suppress("UNCHECKED_CAST")
  internal fun <E : Entity> lookup(attr: Attributes<E>.Attribute<*>, value: Any?): Set<E> =
    records.values.filter { it.values.containsKey(attr) && it.values[attr] == value }.mapTo(LinkedHashSet<E>()) { it.entity as E }

  internal fun <E : Entity> create(scope: ChangeScope, type: EntityType<E>, init: (EntityBuilder<E>) -> Unit): E {
    val eid = nextEid++
    val entity = type.constructor(eid)
    records[eid] = Record(type, entity, LinkedHashMap(mapOf(fleet.kernel.Durable.id to fleet.util.UID.random())))
    init(EntityBuilder(entity))
    return entity
  }

  internal fun set(entity: Entity, attr: Attributes<*>.Attribute<*>, value: Any?) {
    val record = records[entity.eid]?.takeIf { it.entity == entity } ?: throw EntityDoesNotExistException(entity)
    if (value == null) record.values.remove(attr) else record.values[attr] = value
  }

  internal fun delete(entity: Entity) {
    val record = records[entity.eid]?.takeIf { it.entity == entity } ?: return
    records.remove(entity.eid)
    disposeHooks.remove(entity.eid)?.let { pendingHooks.addAll(it) }
    // Referrers with CASCADE_DELETE_BY go too; other references to it are retracted.
    for (other in records.values.toList()) {
      for ((attr, v) in other.values.entries.toList()) {
        if (v == record.entity) {
          if (RefFlags.CASCADE_DELETE_BY in attr.flags) delete(other.entity) else other.values.remove(attr)
        }
      }
    }
  }

  internal fun onDispose(entity: Entity, action: () -> Unit) {
    lock.withLock {
      if (exists(entity)) disposeHooks.getOrPut(entity.eid) { ArrayList() }.add(action) else action()
    }
  }
}

class EntityBuilder<E : Entity>(val entity: E) {
  operator fun <T> set(attr: Attributes<*>.Required<T>, value: T) = DB.set(entity, attr, value)
  operator fun <T> set(attr: Attributes<*>.Optional<T>, value: T?) = DB.set(entity, attr, value)
}

/** The scope of one atomic change of the store. */
interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder<E>) -> Unit = {}): E = DB.create(this, type, init)

  fun <T> set(entity: Entity, attr: Attributes<*>.Attribute<T>, value: T) = DB.set(entity, attr, value)

  operator fun <T> Entity.set(attr: Attributes<*>.Required<T>, value: T) = DB.set(this, attr, value)

  operator fun <T> Entity.set(attr: Attributes<*>.Optional<T>, value: T?) = DB.set(this, attr, value)

  fun delete(entity: Entity) = DB.delete(entity)

  /** Partitions are not modelled: the block runs in this change. */
  fun <T> withDefaultPart(part: Int, f: ChangeScope.() -> T): T = f()
}

internal object ChangeScopeImpl : fleet.kernel.SharedChangeScope

/** Runs [action] once [this] entity is deleted, after the change that deleted it. */
internal fun Entity.onDisposeImpl(action: () -> Unit) = DB.onDispose(this, action)
