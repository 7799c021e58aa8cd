package data.corruption

import x2.a_2
import x2.b_2

/**
 * Corruption handler that replaces the original corrupted data with newly-generated data.
 */
class ReplacingCorruptionHandler<T>(
    private val produceNewData: (ex: a_2) -> T
) : b_2<T> {
    override suspend fun a(ex: a_2): T {
        return produceNewData.invoke(ex)
    }
}
