// Stand-in for the host platform's entity database (rhizomedb): entity types, mixins and attributes.
package com.jetbrains.rhizomedb

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

typealias EID = Int

interface Entity {
  val eid: EID

  /** Deletes this entity, in the current change or in one of its own. */
  fun delete() = DB.write { delete(this@Entity) }
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE_BY }

abstract class Attributes<E : Entity>(val kClass: KClass<E>) {
  open inner class Attribute<T>(val name: String, val flags: Set<RefFlags>) {
    override fun toString(): String = "${kClass.simpleName}.$name"
  }

  inner class Required<T>(name: String, flags: Set<RefFlags>) : Attribute<T>(name, flags) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.getRequired(this)
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
      DB.write { set(thisRef, this@Required, value) }
    }
  }

  inner class Optional<T>(name: String, flags: Set<RefFlags>) : Attribute<T>(name, flags), ReadOnlyProperty<Entity, T?> {
    override fun getValue(thisRef: Entity, property: KProperty<*>): T? = thisRef.getOptional(this)
  }

  /**
   * The serializer and indexing arguments are ignored in this stub, so an attribute declared
   * UNIQUE does not stop two entities from holding the same value, unlike rhizomedb, which indexes
   * such an attribute and enforces its uniqueness.
   */
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, emptySet())

  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, emptySet())

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> = Required(name, flags.toSet())

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> = Optional(name, flags.toSet())

  fun <T> requiredTransient(name: String): Required<T> = Required(name, emptySet())

  fun <T> optionalTransient(name: String): Optional<T> = Optional(name, emptySet())
}

open class Mixin<E : Entity>(kClass: KClass<E>) : Attributes<E>(kClass)

open class EntityType<E : Entity>(
  kClass: KClass<E>,
  val constructor: (EID) -> E,
  vararg val mixins: Mixin<*>,
) : Attributes<E>(kClass) {
  /** Creates an entity of this type, in the current change or in one of its own. */
  fun new(init: (EntityBuilder<E>) -> Unit = {}): E = DB.write { new(this@EntityType, init) }

  /** Every existing entity of this type. */
  fun all(): Set<E> = DB.read { DB.entitiesOf(this) }

  override fun toString(): String = kClass.simpleName ?: "EntityType"
}

class EntityDoesNotExistException(entity: Entity) : RuntimeException("Entity $entity does not exist")

fun Entity.exists(): Boolean = DB.read { DB.exists(this) }

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

fun <T> Entity.getRequired(attr: Attributes<*>.Required<T>): T = DB.read {
  if (!DB.exists(this)) throw EntityDoesNotExistException(this)
  @Suppress("UNCHECKED_CAST")
  DB.valueOf(this, attr) as T
}

fun <T> Entity.getOptional(attr: Attributes<*>.Optional<T>): T? = DB.read {
  @Suppress("UNCHECKED_CAST")
  DB.valueOf(this, attr) as T?
}

operator fun <T> Entity.get(attr: Attributes<*>.Attribute<T>): T? = DB.read {
  @Suppress("UNCHECKED_CAST")
  DB.valueOf(this, attr) as T?
}

/** Entities whose [attr] holds [value]. */
fun <E : Entity, T> entities(attr: Attributes<E>.Attribute<T>, value: T): Set<E> = DB.read { DB.lookup(attr, value) }

/** The entity whose [attr] holds [value], or null. */
fun <E : Entity, T> entity(attr: Attributes<E>.Attribute<T>, value: T): E? = entities(attr, value).firstOrNull()

fun <E : Entity, T> entityOnNonUniqueAttribute(attr: Attributes<E>.Attribute<T>, value: T): E? = entity(attr, value)
