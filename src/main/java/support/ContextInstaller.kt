package support

import android.content.Context
import androidx.multidex.MultiDex

object ContextInstaller {
    /**
     * The multidex install step, made in attachBaseContext.
     */
    fun install(context: Context) {
        MultiDex.install(context)
    }
}
