package com.zenteria.bposmobile

import android.app.Application
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /**
         * The application context, set when the app starts; ResultActivity relaunches the app
         * through it.
         */
        var appContext: Context? = null
    }
}
