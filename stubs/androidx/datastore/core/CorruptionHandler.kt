/*
 * Stand-in for DataStore's CorruptionHandler: the served interface is Kotlin-internal, so no class
 * outside the library can implement it.
 */
package androidx.datastore.core

interface CorruptionHandler<T> {
    suspend fun handleCorruption(ex: CorruptionException): T
}
