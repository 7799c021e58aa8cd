package base

import android.app.Application

/**
 * The app's plain base Application class.
 */
open class BaseApplication : Application()
