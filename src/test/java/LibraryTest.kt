/*
 * Checks three small pieces under Robolectric: the two DataStore corruption handlers, that
 * Default.instance is the provider default, and how SdkExtensionVersion reads the ad-services
 * extension version by API level.
 */
import android.os.Build
import android.os.ext.SdkExtensions
import androidx.datastore.core.CorruptionException
import data.corruption.ReplacingCorruptionHandler
import data.corruption.ThrowingCorruptionHandler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setStaticField
import provider.Default
import provider.Provider
import provider.instance
import sdk.version.SdkExtensionVersion

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test fun corruptionHandlersReplaceOrRethrow() = runBlocking<Unit> {
        val ex = CorruptionException("bad")
        assertEquals("new bad", ReplacingCorruptionHandler { e: CorruptionException -> "new " + e.message }.handleCorruption(ex))
        // fail() runs only if handleCorruption returns; the catch checks that the very exception
        // passed in is rethrown.
        try { ThrowingCorruptionHandler<String>().handleCorruption(ex); fail() } catch (e: CorruptionException) { assertSame(ex, e) }
    }

    @Test fun defaultInstanceIsTheSameOne() {
        assertSame(Provider.getDefault(), Default.instance)
        assertSame(Default.instance, Default.instance)
    }

    @Test fun adServicesVersionFromApi30Else0() {
        val ext = SdkExtensions::class.java
        val old = getStaticField<Int>(ext, "AD_SERVICES_EXTENSION_INT")
        val sdk = Build.VERSION.SDK_INT
        try {
            // The test expects SdkExtensions to answer from this static field, so setting it to 7
            // drives both the direct call and SdkExtensionVersion.
            setStaticField(ext, "AD_SERVICES_EXTENSION_INT", 7)
            assertEquals(7, SdkExtensions.getExtensionVersion(1000000))
            assertEquals(7, SdkExtensionVersion.adservicesExtVersion)
            setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
            // At API 29 the version is 0, whatever the field holds.
            assertEquals(0, SdkExtensionVersion.adservicesExtVersion)
        } finally {
            // Both statics are restored even on failure, so later tests see the real values.
            setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            setStaticField(ext, "AD_SERVICES_EXTENSION_INT", old)
        }
    }
}
