/*
 * Page-script entry points: saveAuthData stores the keys handleLogout reads and clears, and logout
 * moves to the UI thread because bridge calls arrive on a WebView thread.
 */
package com.example.improyourself

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity

class WebAppInterface(
    private val activity: ComponentActivity,
    private val onLogout: () -> Unit
) {
    @JavascriptInterface
    fun logout() {
        activity.runOnUiThread { onLogout() }
    }

    @JavascriptInterface
    fun saveAuthData(authToken: String, deviceId: String) {
        activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
            .putString("auth_token", authToken)
            .putString("device_id", deviceId)
            .apply()
    }
}
