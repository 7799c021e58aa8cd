/*
 * Makes DataStore corruption fatal by rethrowing the exception, so the failed read surfaces to the
 * caller.
 */
package data.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * Corruption handler that rethrows the corruption exception.
 */
public class ThrowingCorruptionHandler<T> : CorruptionHandler<T> {
    public override suspend fun handleCorruption(ex: CorruptionException): T { throw ex }
}
