package data.corruption

import androidx.datastore.core.CorruptionException
import x2.b_2

/**
 * Corruption handler that replaces the original corrupted data with newly-generated data.
 */
class ReplacingCorruptionHandler<T>(
    private val produceNewData: (ex: CorruptionException) -> T
) : b_2<T> {
    override suspend fun a(ex: CorruptionException): T {
        return produceNewData.invoke(ex)
    }
}
