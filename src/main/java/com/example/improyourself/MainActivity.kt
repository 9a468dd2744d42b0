/*
 * Hosts a web app in a full-screen WebView inside Compose, or shows an offline screen when no
 * network with internet capability is found. onCreate keeps the WebView reference and current URL
 * as Compose state and passes them to WebViewScreen, which builds the WebView once and tracks page
 * loads through its client. Page scripts reach the app through a bridge named Android. Its logout
 * call runs handleLogout, which posts the stored tokens to the logout API on a background thread.
 * Afterwards, on the UI thread, it wipes the WebView session and loads the login page.
 */
package com.example.improyourself

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The online flag is sampled once at first composition and rechecked only when Retry is
        // pressed, so a later network drop does not bring the offline screen back.
        setContent {
            val webViewRef = remember { mutableStateOf<WebView?>(null) }
            val isWebViewReady = remember { mutableStateOf(false) }
            // rememberSaveable lets the last finished page's URL survive recreation; it is the
            // load target whenever there is no saved WebView state.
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
        // activeNetwork is null when there is no default network, getNetworkCapabilities then
        // yields null, and == true turns that, like a missing capability, into false.
        return connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}

@Composable
fun OfflineScreen(
    onRetry: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A1733)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "No Internet Connection",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Check your connection",
                color = Color.Gray
            )

            Spacer(modifier = Modifier.height(20.dp))

            Button(onClick = onRetry) {
                Text("Retry")
            }
        }
    }
}

/**
 * The caller owns the three state holders so they outlive this composable; the factory fills
 * webViewRef and the back handler reads it.
 */
@Composable
fun WebViewScreen(
    webViewRef: MutableState<WebView?>,
    isWebViewReady: MutableState<Boolean>,
    currentUrl: MutableState<String>
) {
    // Receives the WebView's saveState after every finished page, so after recreation the factory
    // finds it non-empty and restores history instead of reloading.
    val savedState = rememberSaveable {
        Bundle()
    }

    val context = LocalContext.current
    // Back walks WebView history first and finishes the activity only when none is left; before
    // the factory sets webViewRef, a press is consumed and does nothing.
    BackHandler {
        webViewRef.value?.let { webView ->
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                (context as ComponentActivity).finish()
            }
        }
    }

    // The factory runs only when the AndroidView is first created, and there is no update block,
    // so everything below is applied once per WebView.
    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
        factory = { ctx ->

            WebView(ctx).apply {
                // ----------- BLACK BACKGROUND ----------

                setBackgroundColor(android.graphics.Color.BLACK)

                // ----------- SAVE WEBVIEW INSTANCE ----------

                webViewRef.value = this

                // Page scripts see this as the global Android object; the logout lambda captures
                // this WebView so the same instance is cleared and reloaded. The context must be a
                // ComponentActivity or the cast throws.
                addJavascriptInterface(
                    WebAppInterface(
                        activity = context as ComponentActivity,
                        onLogout = {
                            handleLogout(context, this)
                        }
                    ),
                    "Android"
                )

                CookieManager.getInstance().setAcceptCookie(true)

                CookieManager.getInstance()
                    .setAcceptThirdPartyCookies(this, true)

                // JavaScript is needed for the bridge to be callable; DOM storage is what
                // clearWebViewSession later empties.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true

                webChromeClient = WebChromeClient()

                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        // Marks the page not ready as soon as a navigation begins; onPageFinished
                        // sets it back.
                        isWebViewReady.value = false
                    }
                    override fun onPageFinished(
                        view: WebView?,
                        url: String?
                    ) {
                        super.onPageFinished(view, url)
                        // Falls back to the previous value when view or its url is null, so
                        // currentUrl never turns null.
                        currentUrl.value = view?.url ?: currentUrl.value
                        view?.saveState(savedState)
                        isWebViewReady.value = true
                        val activity = (context as ComponentActivity)
                        // Keep the screen on while the pomodoro tool is open
                        if (url?.contains("/tools/pomodoro") == true) {
                            // The test is a substring match: a URL ending in /tools/pomodoro?x=1
                            // keeps the screen on, while any other finished page, such as /goals,
                            // clears the flag.
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                }

                // Restore saved page if there is one, otherwise load the current URL
                if (savedState.isEmpty) {
                    // The bundle stays empty until some page has finished, so a fresh launch
                    // always loads the URL here.
                    loadUrl(currentUrl.value)
                } else {
                    restoreState(savedState)
                }
            }
        }
    )
}
/**
 * Runs on the UI thread, where WebView calls must happen; removeAllCookies drops every cookie in
 * the app's CookieManager, and flush persists that at once.
 */
private fun clearWebViewSession(webView: WebView) {

    // Clear cookies
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()

    // Clear browser data
    webView.setBackgroundColor(android.graphics.Color.BLACK)
    // true also deletes the disk cache files, not only the memory cache.
    webView.clearCache(true)
    webView.clearHistory()
    webView.clearFormData()

    // Clear local and session storage
    webView.evaluateJavascript(
        "localStorage.clear(); sessionStorage.clear();",
        null
    )
}

/**
 * The token and device id are read into locals before the preferences are cleared at the end, so
 * the request still carries them.
 */
private fun handleLogout(context: Context, webView: WebView) {
    val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    val authToken = prefs.getString("auth_token", null)
    val deviceId = prefs.getString("device_id", null)

    // A failed token task gives a null fcmToken; the request is sent anyway.
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
        val fcmToken = if (task.isSuccessful) task.result else null

        // Call logout API in background
        Thread {
            // Network I/O goes on a new thread because Android rejects it on the main thread.
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://sample-app.example/api/logoutApi")
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                // Values are interpolated before quoting, so a null becomes the quoted text null:
                // a failed token task sends "fcm_token": "null". quote escapes quotes and
                // backslashes inside tokens.
                val json = """
                    {
                        "auth_token": ${JSONObject.quote("$authToken")},
                        "fcm_token": ${JSONObject.quote("$fcmToken")},
                        "device_id": ${JSONObject.quote("$deviceId")}
                    }
                """.trimIndent()

                connection.outputStream.use {
                    it.write(json.toByteArray())
                    it.flush()
                }

                val responseCode = connection.responseCode
                Log.e("WEBVIEW", "Response code: $responseCode")
                // For an error status such as 500, reading inputStream throws, so the catch logs
                // it and execution still reaches the cleanup below.
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                Log.e("WEBVIEW", "Response: $responseText")
            } catch (e: Exception) {
                Log.e("WEBVIEW", "Logout error", e)
            } finally {
                connection?.disconnect()
            }

            // After API call, clear WebView session and load login page
            (context as ComponentActivity).runOnUiThread {
                // Posted after the request succeeds or throws an Exception, so both outcomes end
                // on the login page.
                clearWebViewSession(webView)
                webView.loadUrl("https://sample-app.example/login")
            }

        }.start()
    }
    // Runs right after the token request is registered, whatever the network result; apply updates
    // in-memory values at once and writes to disk later.
    prefs.edit()
    .clear()
    .apply()
}
