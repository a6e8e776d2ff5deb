/*
 * Fails early with a clear message when the Kotlin standard library is absent at run time.
 */
package com.mitavik.mobile.uicomponents.internal.utils

/**
 * The UI components are written in Kotlin: an app that uses them must ship the Kotlin standard library.
 */
object KotlinDependencyAssert {
    fun assertKotlinDependency() {
        try {
            // Loading one standard library class by name is enough to tell, and the lookup failure
            // is kept as the cause.
            Class.forName("kotlin.collections.CollectionsKt")
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException("The UI components need the Kotlin standard library (org.jetbrains.kotlin:kotlin-stdlib)", e)
        }
    }
}
