/*
 * Stand-in for DataStore's CorruptionHandler under the name the project's files use: the served
 * interface is Kotlin-internal, so no class outside the library can implement it.
 */
package x2

import androidx.datastore.core.CorruptionException

interface b_2<T> {
    suspend fun a(ex: CorruptionException): T
}
