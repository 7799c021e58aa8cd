package data.corruption

import x2.a_2
import x2.b_2

/**
 * Corruption handler that rethrows the corruption exception.
 */
public class ThrowingCorruptionHandler<T> : b_2<T> {
    public override suspend fun a(ex: a_2): T { throw ex }
}
