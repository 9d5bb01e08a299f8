package com.pelvevex.app

import android.app.Application
import com.pelvevex.app.api.ApiClient

class PelvevexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
    }
}
