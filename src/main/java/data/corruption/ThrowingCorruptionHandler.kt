package data.corruption

import androidx.datastore.core.CorruptionException
import x2.b_2

/**
 * Corruption handler that rethrows the corruption exception.
 */
public class ThrowingCorruptionHandler<T> : b_2<T> {
    public override suspend fun a(ex: CorruptionException): T { throw ex }
}
