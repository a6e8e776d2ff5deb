/*
 * Keeps dependency instances keyed by class in named scopes. It tells each registered listener
 * when every class it asked for is present, and again when one disappears. Every change to scopes
 * or listeners calls update, which merges all scopes and checks each listener's classes against
 * them.
 */
package com.mitavik.mobile.uicomponents.internal.di

/**
 * The dependencies of the UI components by class, in named scopes. A listener is given its
 * dependencies once all the classes it asks for are there, and told to release them when one of
 * them goes.
 */
class LifecycleServiceLocator {

    interface Listener {
        fun onDependenciesAvailable(dependencyInstances: DependencyInstances)

        fun onDependenciesMustBeReleased()
    }

    private val scopes = mutableMapOf<String, MutableMap<Class<*>, Any>>()
    private val listeners = mutableMapOf<Listener, Set<Class<*>>>()
    /**
     * Holds the listeners that were given their dependencies and not yet told to release them.
     * This makes each notification happen once per change of availability.
     */
    private val served = mutableSetOf<Listener>()

    /**
     * For the same class, later scopes overwrite earlier ones, since the maps keep insertion order
     * and putAll replaces keys.
     */
    private fun instances(): Map<Class<*>, Any> = scopes.values.fold(mutableMapOf()) { all, scope -> all.apply { putAll(scope) } }

    fun openScope(scope: String) {
        scopes.getOrPut(scope) { mutableMapOf() }
    }

    fun closeScope(scope: String) {
        scopes.remove(scope) ?: return
        update()
    }

    fun <T : Any> addDependency(type: Class<T>, instance: T, scope: String) {
        scopes.getOrPut(scope) { mutableMapOf() }[type] = instance
        update()
    }

    fun registerListener(listener: Listener, types: Set<Class<*>>) {
        listeners[listener] = types
        update()
    }

    fun unregisterListener(listener: Listener) {
        listeners.remove(listener)
        if (served.remove(listener)) {
            listener.onDependenciesMustBeReleased()
        }
    }

    private fun update() {
        val instances = instances()
        // Iterates a copy so a callback may register or unregister listeners.
        for ((listener, types) in listeners.toList()) {
            val available = instances.keys.containsAll(types)
            if (available && served.add(listener)) {
                listener.onDependenciesAvailable(DependencyInstances(instances))
            } else if (!available && served.remove(listener)) {
                listener.onDependenciesMustBeReleased()
            }
        }
    }
}

class DependencyInstances(private val instances: Map<Class<*>, Any>) {
    fun <T> getInstance(type: Class<T>): T =
        type.cast(instances[type] ?: throw IllegalStateException("No dependency ${type.name}"))
}

/**
 * The service locator of the UI components.
 */
val serviceLocator = LifecycleServiceLocator()
