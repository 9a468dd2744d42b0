package com.example.improyourself

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val webViewRef = remember { mutableStateOf<WebView?>(null) }
            val isWebViewReady = remember { mutableStateOf(false) }
            val currentUrl = rememberSaveable { mutableStateOf("https://sample-app.example/") }
            val online = remember { mutableStateOf(isOnline()) }

            if (online.value) {
                WebViewScreen(webViewRef, isWebViewReady, currentUrl)
            } else {
                OfflineScreen(onRetry = { online.value = isOnline() })
            }
        }
    }

    private fun isOnline(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
