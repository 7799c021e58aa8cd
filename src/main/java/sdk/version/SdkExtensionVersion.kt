package sdk.version

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

object SdkExtensionVersion {

    /**
     * Returns the AdServices extension version on API 30 and above, and 0 below it.
     */
    val adservicesExtVersion: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AdServicesVersion.extensionVersion
        } else {
            0
        }

    /**
     * Kept in a separate object so the API 30 call is reached only after the SDK_INT check above.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private object AdServicesVersion {
        val extensionVersion: Int
            get() = SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
    }
}
