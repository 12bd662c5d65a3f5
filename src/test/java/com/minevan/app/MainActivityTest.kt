/*
 * Robolectric tests that start MainActivity as the system would and drive it only through what is
 * on screen. They find Compose semantics nodes by their text, and they call the WebView shadow's
 * clients and listeners directly to simulate page loads, errors, links and downloads. The private
 * helpers at the bottom do the plumbing: start can seed the sign-in preference before the activity
 * is built, and click and back idle the main looper afterwards so recomposition and posted work
 * finish before the next assertion. The WebView is found by walking the whole view tree, so when
 * none is found the login screen is showing.
 */
package com.minevan.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // ---- Sign-in gate, login screen and sign-out ---------------------------------

    @Test
    fun firstStartShowsLoginAndSkipOpensTheShell() {
        // Without a stored flag the activity opens on the login screen, so no WebView exists yet.
        val a = start()
        assertNull(webView(a))
        click(a, "Continue with Google") // MainActivity passes onGoogle = {}
        assertNotNull(node(a, "Skip"))
        click(a, "Skip")
        // Skipping builds the shell, whose WebView loads HOME first.
        assertEquals(HOME, shadowOf(webView(a)).lastLoadedUrl)
    }

    @Test
    fun storedSignInOpensTheShellAndSignOutReturnsToLogin() {
        // With the flag seeded before setup, the shell opens directly and loads HOME.
        val a = start(signedIn = true)
        assertEquals(HOME, shadowOf(webView(a)).lastLoadedUrl)
        click(a, "Sign out")
        assertNotNull(node(a, "Skip"))
        // Signing out removes the WebView from the tree along with the rest of the shell.
        assertNull(webView(a))
    }

    // ---- Header and bottom tabs ---------------------------------------------------

    @Test
    fun callButtonDialsThePhone() {
        val a = start(signedIn = true)
        // The call button is found by its emoji label, and the intent it started is read back from
        // the activity shadow.
        click(a, "📞")
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550000000", dial.dataString)
    }

    @Test
    fun tappingATabSelectsItAndLoadsItsUrl() {
        val a = start(signedIn = true)
        click(a, "Hosting")
        // TABS[2] is expected to be the tab labelled Hosting, so its url is what the WebView must
        // load.
        assertEquals(TABS[2].url, shadowOf(webView(a)).lastLoadedUrl)
        assertEquals(true, node(a, "Hosting")!!.config.getOrNull(SemanticsProperties.Selected))
        assertEquals(false, node(a, "Home")!!.config.getOrNull(SemanticsProperties.Selected))
    }

    @Test
    fun backGoesThroughHistoryThenHomeTabThenFinishes() {
        val a = start(signedIn = true)
        val web = shadowOf(webView(a))
        click(a, "Support")
        // With two entries pushed the WebView can go back, so the first back press must go to
        // WebView history: goBack is counted once and lastLoadedUrl still shows TABS[4].url.
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory(TABS[4].url)
        back(a)
        assertEquals(1, web.goBackInvocations)
        assertEquals(TABS[4].url, web.lastLoadedUrl)

        // Once there is no history left, back loads HOME and reselects the Home tab instead of
        // closing the activity.
        back(a)
        assertEquals(HOME, web.lastLoadedUrl)
        assertEquals(true, node(a, "Home")!!.config.getOrNull(SemanticsProperties.Selected))
        assertFalse(a.isFinishing)

        // On the home tab, back finishes the activity.
        back(a)
        assertTrue(a.isFinishing)
    }

    // ---- WebView: link routing, downloads, page and error callbacks ------------------

    @Test
    fun linksLeaveTheWebViewOnlyForAppsSocialHostsAndIntents() {
        val a = start(signedIn = true)
        val wv = webView(a)!!
        val client = shadowOf(wv).webViewClient
        // routes returns shouldOverrideUrlLoading's answer: true means the app handled the url by
        // starting an activity, and false means the WebView loads it itself.
        fun routes(url: String) = client.shouldOverrideUrlLoading(wv, request(url))

        assertTrue(routes("tel:+15551234567"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertTrue(routes("https://m.facebook.com/page"))
        assertEquals("https://m.facebook.com/page", shadowOf(a).nextStartedActivity.dataString)
        // A host that only ends in facebook.com, with no dot before it, must stay inside the
        // WebView.
        assertFalse(routes("https://notfacebook.com/page"))
        assertFalse(routes("https://portal.example/cart.php"))
        // No activity was queued for either of the two urls kept in the WebView.
        assertNull(shadowOf(a).nextStartedActivity)

        assertTrue(routes("intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;end"))
        val launched = shadowOf(a).nextStartedActivity
        assertNull(launched.component)
        assertTrue(launched.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun downloadsGoToDownloadManagerOrElseToAViewer() {
        val a = start(signedIn = true)
        val listener = shadowOf(webView(a)).downloadListener
        // An http(s) download becomes one DownloadManager request. It carries the mime type, the
        // given user agent as a header and a destination ending in the url's file name.
        listener.onDownloadStart("https://portal.example/files/invoice.pdf", "TestAgent", null, "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertEquals("application/pdf", req.mimeType)
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertTrue(req.destination.toString().endsWith("/invoice.pdf"))

        // DownloadManager takes only http(s), so this one is handed to a viewer.
        listener.onDownloadStart("ftp://portal.example/a.zip", "TestAgent", null, "application/zip", 10)
        // The count staying at 1 shows that the ftp url created no request.
        assertEquals(1, dm.requestCount)
        assertEquals("ftp://portal.example/a.zip", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun finishedPageStopsTheSpinnerAndFitsTheLayout() {
        val a = start(signedIn = true)
        val wv = webView(a)!!
        // The WebView sits directly inside a SwipeRefreshLayout, so its parent is the
        // pull-to-refresh spinner.
        val swipe = wv.parent as SwipeRefreshLayout
        swipe.isRefreshing = true
        shadowOf(wv).webViewClient.onPageFinished(wv, HOME)
        assertFalse(swipe.isRefreshing)
        // onPageFinished must both clear refreshing and evaluate FIT_JS in the page.
        assertEquals(FIT_JS, shadowOf(wv).lastEvaluatedJavascript)
    }

    @Test
    fun mainFrameErrorShowsRetryWhichReloads() {
        val a = start(signedIn = true)
        val wv = webView(a)!!
        val client = shadowOf(wv).webViewClient
        // A failed subresource that is not the main frame must leave the page as it is, with no
        // Retry shown.
        client.onReceivedError(wv, request("https://portal.example/logo.png", mainFrame = false), error)
        idle()
        assertNull(node(a, "Retry"))

        client.onReceivedError(wv, request(HOME), error)
        idle()
        assertNotNull(node(a, "Could not load the page. Check your internet connection."))
        // Retry calls reload exactly once and hides the error until another one arrives.
        click(a, "Retry")
        assertEquals(1, shadowOf(wv).reloadInvocations)
        assertNull(node(a, "Retry"))

        client.onReceivedError(wv, request(HOME), error)
        // A new page start clears a pending error, so Retry disappears without being pressed.
        client.onPageStarted(wv, HOME, null)
        idle()
        assertNull(node(a, "Retry"))
    }

    @Test
    fun progressShowsWhileLoadingAndPullToRefreshReloads() {
        val a = start(signedIn = true)
        val wv = webView(a)!!
        shadowOf(wv).webChromeClient.onProgressChanged(wv, 50)
        idle()
        // Progress 50 out of 100 appears as 0.5 in the bar's semantics range.
        assertEquals(0.5f, progress(a)!!.current)
        shadowOf(wv).webChromeClient.onProgressChanged(wv, 100)
        idle()
        // At 100 the bar is removed from the tree entirely rather than shown full.
        assertNull(progress(a))

        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the field to
        // simulate a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(wv.parent) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(wv).reloadInvocations)
    }

    // ---- Driving the app as Android does ---------------------------------------------

    private val error = object : WebResourceError() {
        // Every onReceivedError call in these tests passes this same host-lookup error.
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun start(signedIn: Boolean = false): Activity {
        // commit writes synchronously, so the flag is stored before the activity reads it during
        // setup.
        if (signedIn) RuntimeEnvironment.getApplication().getSharedPreferences("minevan", Context.MODE_PRIVATE)
            .edit().putBoolean("signed_in", true).commit()
        // setup takes the activity through create, start and resume, and the extra idle lets the
        // first composition and any posted work settle.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Advancing the paused main looper by one second runs everything posted, including delayed
     * work due within that second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun back(a: Activity) {
        (a as MainActivity).onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun webView(a: Activity) = views(a.window.decorView).filterIsInstance<WebView>().firstOrNull()

    private fun nodes(a: Activity): List<SemanticsNode> =
        views(a.window.decorView).filterIsInstance<ViewRootForTest>().first().semanticsOwner.getAllSemanticsNodes(true)

    private fun node(a: Activity, text: String) =
        nodes(a).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    private fun progress(a: Activity) =
        nodes(a).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }

    private fun click(a: Activity, text: String) {
        // Invokes the node's click action directly, without simulated touch input, then idles.
        node(a, text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Builds a minimal GET request marked as user-gestured, where mainFrame chooses between a page
     * load and a subresource.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
