/*
 * Robolectric tests build MainActivity and drive it through its semantics tree, back dispatcher
 * and WebView shadow. They cover the online and offline start, back navigation, the page-finished
 * flags, recreation and logout. The bottom helpers find views by type, click nodes by text and
 * idle the main looper. Logout tests go through Site, which sends every https URL opened in the
 * JVM to a local server.
 */
package com.example.improyourself

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.*
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import com.google.firebase.messaging.*
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnlineWithTheSiteAndTheBridge() {
        val webView = webViewOf(start().get())!!
        assertEquals("$SITE/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }

    @Test
    fun offlineShowsTheOfflineScreenUntilRetryFindsTheNetwork() {
        val activity = start(online = false).get()
        val texts = nodes(activity).flatMap { it.texts() }
        assertEquals(listOf("No Internet Connection", "Check your connection", "Retry"), texts)
        click(activity, "Retry")
        // The first Retry still finds no network; only after goOnline does the second Retry create
        // the WebView.
        assertNull(webViewOf(activity))
        goOnline()
        click(activity, "Retry")
        assertNotNull(webViewOf(activity))
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = start().get()
        val webView = shadowOf(webViewOf(activity))
        // Two history entries give one step back: the first press returns to the root, the second
        // finishes the activity.
        webView.pushEntryToHistory("$SITE/")
        webView.pushEntryToHistory("$SITE/tools")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("$SITE/", webViewOf(activity)!!.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pomodoroKeepsTheScreenOnAndOtherPagesLetItGo() {
        val activity = start().get()
        finishPage(activity, "$SITE/tools/pomodoro")
        assertTrue(shadowOf(activity.window).getFlag(FLAG_KEEP_SCREEN_ON))
        finishPage(activity, "$SITE/goals")
        assertFalse(shadowOf(activity.window).getFlag(FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun recreationLoadsThePageBeingViewed() {
        val controller = start()
        finishPage(controller.get(), "$SITE/goals")
        // Recreation discards the activity but keeps saveable state, so the new WebView must show
        // /goals.
        controller.recreate()
        assertEquals("$SITE/goals", shadowOf(webViewOf(controller.get())).lastLoadedUrl)
    }

    @Test
    fun logoutTellsTheApiAndClearsTheSession() {
        val sent = JSONObject(logOut(200))
        assertEquals("token-1", sent["auth_token"])
        assertEquals("device-1", sent["device_id"])
        assertEquals("fcm-1", sent["fcm_token"])
    }

    @Test
    fun logoutClearsTheSessionWhenTheApiOrTheTokenFails() {
        // A 500 makes the response read throw and a null token fails the Firebase task; both runs
        // must still end with the session cleared.
        logOut(500)
        logOut(200, null)
    }

    /** Signs in and out, checks that the session is gone; returns what the API got. */
    private fun logOut(status: Int, fcmToken: String? = "fcm-1"): String {
        // A Task with a null result reports failure, so passing null covers the failed-token path.
        FirebaseMessaging.getInstance().token = Task(fcmToken)
        // First access runs Site's init, installing the https redirect before the activity sends
        // anything.
        Site.status = status
        Site.received = ""
        val activity = start().get()
        bridge(activity).saveAuthData("token-1", "device-1")
        // A cookie set first makes the null check below prove logout removed it.
        CookieManager.getInstance().setCookie(SITE, "session=1")
        bridge(activity).logout()
        val page = shadowOf(webViewOf(activity))
        val login = "$SITE/login"
        // Cleanup is posted from a background thread, so this polls up to 500 times, about ten
        // seconds, idling the main looper each pass.
        repeat(500) { if (page.lastLoadedUrl != login) { idle(); Thread.sleep(20) } }
        assertEquals(login, page.lastLoadedUrl)
        assertNull(CookieManager.getInstance().getCookie(SITE))
        assertTrue(page.wasClearCacheCalled() && page.wasClearHistoryCalled() && page.wasClearFormDataCalled())
        assertEquals("localStorage.clear(); sessionStorage.clear();", page.lastEvaluatedJavascript)
        assertTrue(activity.getSharedPreferences("auth_prefs", MODE_PRIVATE).all.isEmpty())
        return Site.received
    }
}

const val SITE = "https://sample-app.example"

fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

fun start(online: Boolean = true) =
    Robolectric.buildActivity(MainActivity::class.java).also { if (online) goOnline() }.setup()

/** https URLs reach this local server, whose logout API answers [status]. */
object Site {
    @Volatile var status = 200
    @Volatile var received = ""
    // Port 0 lets the system pick a free port; the handler records the body and answers with
    // status and no body (-1).
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/logoutApi") {
            received = it.requestBody.readBytes().decodeToString()
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        start()
    }

    init {
        // The JVM accepts one stream handler factory, and the object's init runs once; null keeps
        // default handlers for other protocols, while https keeps its path but goes over http to
        // the local port.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
            }
        }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Depth-first: checks the view before its children and returns the first match, or null.
 */
fun <T> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
}

fun webViewOf(activity: Activity) = find(activity.window.decorView, WebView::class.java)

fun bridge(activity: Activity) = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebAppInterface

fun finishPage(activity: Activity, url: String) {
    val webView = webViewOf(activity)!!
    webView.loadUrl(url)
    // Calls the client's onPageFinished directly so the page-finished logic runs for this URL.
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
}

fun SemanticsNode.texts() = config.getOrNull(Text).orEmpty().map { it.text }

/**
 * Merging puts a button's Text into its clickable node, so click can match Retry by label.
 */
fun nodes(activity: Activity) = find(activity.window.decorView, ViewRootForTest::class.java)!!
    .semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

fun click(activity: Activity, text: String) {
    nodes(activity).first { OnClick in it.config && text in it.texts() }.config[OnClick].action!!()
    // Idling lets the state change recompose before the caller looks again.
    idle()
}
