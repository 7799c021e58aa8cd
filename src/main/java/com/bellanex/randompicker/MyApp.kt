/*
 * Application subclass that installs MultiDex right after the base context is attached.
 */
package com.bellanex.randompicker

import android.content.Context
import androidx.multidex.MultiDex
import base.BaseApplication

class MyApp : BaseApplication(){
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
