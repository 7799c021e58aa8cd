package com.bellanex.randompicker

import android.content.Context
import base.BaseApplication
import support.ContextInstaller

class MyApp : BaseApplication(){
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // This runs after super so the base context is already attached.
        ContextInstaller.install(this)
    }
}
