/*
 * Wraps a lambda so DataStore corruption is resolved by the value that lambda builds from the
 * CorruptionException.
 */
package data.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * Corruption handler that replaces the original corrupted data with newly-generated data.
 */
class ReplacingCorruptionHandler<T>(
    private val produceNewData: (ex: CorruptionException) -> T
) : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T {
        return produceNewData.invoke(ex)
    }
}
