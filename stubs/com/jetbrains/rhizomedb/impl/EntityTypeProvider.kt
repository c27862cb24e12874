// Stand-in for the host platform's entity database (rhizomedb): registration of entity types.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}

private val registered = LinkedHashSet<EntityType<*>>()

fun registerEntityTypes(provider: EntityTypeProvider) {
  synchronized(registered) { registered.addAll(provider.entityTypes) }
}

fun registeredEntityTypes(): Set<EntityType<*>> = synchronized(registered) { registered.toSet() }
