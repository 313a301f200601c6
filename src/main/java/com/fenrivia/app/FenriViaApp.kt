/*
 * Application that stores itself in a static instance at startup and builds one LocalRepository
 * lazily on first access.
 */
package com.fenrivia.app

import android.app.Application
import com.fenrivia.app.data.local.LocalRepository

class FenriViaApp : Application() {
    val localRepository: LocalRepository by lazy { LocalRepository(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: FenriViaApp
            private set
    }
}
