package com.pelvevex.app

import android.app.Application
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.audio.AudioController
import kotlinx.coroutines.runBlocking

class PelvevexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
        AudioController.init(this)
        // The saved session is read before SplashScreen checks it.
        runBlocking { ApiClient.authRepository.hydrateFromCache() }
    }
}
