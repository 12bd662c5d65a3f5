/*
 * Wraps a web portal in a WebView inside a Compose scaffold with a header bar, a bottom tab bar, a
 * progress bar and a retry overlay. The constants at the top choose the start page, the tab pages,
 * and whether a layout-fitting script runs after each page load. Every navigation the page starts
 * goes through shouldOverrideUrlLoading. Contact schemes go to ACTION_VIEW, links to the listed
 * hosts and other non-web schemes go through handleExternal, and the rest load in place.
 * AppShell's state holders (webRef, progress, error) are shared between the AndroidView factory,
 * which fills them from WebView callbacks, and the Compose tab bar, back handler and overlay,
 * which read them and act on the WebView.
 */
package com.minevan.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

// ---- Config -------------------------------------------------------------------
const val PHONE = "15550000000"
/**
 * Loaded once when the WebView is created, and again when Back returns to tab 0; it is also the
 * first tab's URL.
 */
const val HOME = "https://portal.example/"

/**
 * Gates the FIT_JS injection in onPageFinished; with false, pages keep their own viewport and
 * styling.
 */
const val MOBILE_FIT = true

/**
 * Order matters: index 0 is treated as the home tab by the back handler. Each entry's url is
 * loaded when its tab is tapped.
 */
val TABS = listOf(
    AppTab("Home", Icons.Default.Home, HOME),
    AppTab("Domains", Icons.Default.Search, "https://portal.example/domain-registration/index.php"),
    AppTab("Hosting", Icons.Default.Settings, "https://portal.example/web-hosting/index.php"),
    AppTab("Renew", Icons.Default.Refresh, "https://portal.example/login.php"),
    AppTab("Support", Icons.Default.Info, "https://support.example"),
)

// ---- JS: responsive fit -------------------------------------------------------
const val FIT_JS = "(function(){try{var m=document.querySelector('meta[name=viewport]');" +
    "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}" +
    "m.setAttribute('content','width=device-width, initial-scale=1');" +
    "if(!document.getElementById('iw-fit')){var s=document.createElement('style');s.id='iw-fit';" +
    "s.textContent='html,body{max-width:100%;overflow-x:hidden}img,video,iframe,table{max-width:100%}img{height:auto}';" +
    "document.head.appendChild(s);}}catch(e){}})();"

// ---- External-link hosts: hand these off to their APP instead of loading in the WebView ----
val EXTERNAL_HOSTS = listOf(
    "facebook.com", "twitter.com", "x.com", "linkedin.com",
    "pinterest.com", "youtube.com", "wa.me", "whatsapp.com",
)

/**
 * ACTION_DIAL only opens the dialer with "+" and the number filled in; it does not place the call.
 * A missing dialer app is swallowed.
 */
fun dial(ctx: Context) {
    try { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$PHONE"))) } catch (_: Exception) {}
}

// Opens links outside the WebView:
//  - http(s) pages whose host is not in EXTERNAL_HOSTS return false and keep loading in the WebView.
//  - "intent://..." URLs are parsed with Intent.parseUri.
//  - Everything else is handed to ACTION_VIEW.
// A failed launch is ignored; the link still counts as handled.
fun handleExternal(ctx: Context, url: String): Boolean {
    val u = Uri.parse(url)
    // A URL with no scheme returns false, so the WebView tries to load it itself.
    val scheme = u.scheme ?: return false
    // Links with no host fall back to "", which matches no listed host.
    val host = u.host ?: ""
    // Only force-open listed hosts; otherwise let the WebView load the page.
    val social = EXTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
    if ((scheme == "http" || scheme == "https") && !social) return false
    return try {
        val intent = if (scheme == "intent") {
            // The parsed intent's explicit component and selector are cleared, so the link's
            // target is resolved from its action and data. BROWSABLE limits that to activities
            // that accept browser links.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
        } else {
            // Reached by listed http(s) hosts and by any other scheme that is not "intent".
            Intent(Intent.ACTION_VIEW, u)
        }
        ctx.startActivity(intent)
        true
    } catch (_: Exception) { true }
}

// ---- Downloads: WebView doesn't handle them, so use DownloadManager -----------
fun download(ctx: Context, url: String, ua: String?, cd: String?, mime: String?) {
    try {
        val req = DownloadManager.Request(Uri.parse(url)).apply {
            // Carry the session cookie so logged-in files authorize.
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("cookie", it) }
            ua?.let { addRequestHeader("User-Agent", it) }
            // The MIME type comes straight from the WebView callback and is also used below to
            // guess the file name.
            setMimeType(mime)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type, and saved under the public Downloads folder.
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, cd, mime)
            )
        }
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns immediately; progress and the completion notice come from the system
        // notification set above.
        dm.enqueue(req)
    } catch (_: Exception) {
        // If building or enqueuing the request throws, the URL is handed to any viewer app
        // instead. A failure there is dropped silently.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}

// ---- Regular header: white bar + logo + call and sign-out buttons -------------
@Composable
fun Header(onCall: () -> Unit, onSignOut: () -> Unit) {
    // Modifier order sets the size: the status-bar inset is added before height(56.dp), so the bar
    // is 56dp plus the inset tall.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding() // keep content below the status bar, white behind it
            .height(56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.iw_logo),
            contentDescription = "Portal",
            modifier = Modifier.height(30.dp),
            contentScale = ContentScale.Fit
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only invokes the callback; no cookies or WebView state are cleared here.
            TextButton(onClick = onSignOut) { Text("Sign out", color = Green) }
            IconButton(onClick = onCall) { Text("📞", fontSize = 18.sp) }
        }
    }
}

// ============================================================================
@Composable
fun AppShell(onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    // Index into TABS; it changes only on tab taps and on Back, never from the page URL.
    var activeTab by remember { mutableStateOf(0) }
    // Null until the AndroidView factory runs, so every use below goes through ?. and does nothing
    // before then.
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // 0–100 as reported by onProgressChanged.
    val progress = remember { mutableStateOf(0) }
    // Set only by main-frame load errors. Cleared on page start, tab tap, Back and Retry, so the
    // overlay never outlives a new navigation.
    val error = remember { mutableStateOf(false) }

    // Back: WebView history first, then the home tab, then exit
    BackHandler {
        val wv = webRef.value
        // Clearing the error first hides the overlay before going back to the previous page. If
        // the WebView is not yet created, a non-home Back only resets the tab.
        if (wv?.canGoBack() == true) { error.value = false; wv.goBack() }
        else if (activeTab != 0) { activeTab = 0; error.value = false; wv?.loadUrl(HOME) }
        else (ctx as? Activity)?.finish()
    }

    Scaffold(
        topBar = { Header(onCall = { dial(ctx) }, onSignOut = onSignOut) },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Tapping a tab loads its URL even if it is already selected, which acts as a
                // refresh.
                TABS.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = activeTab == i,
                        onClick = {
                            activeTab = i; error.value = false
                            webRef.value?.loadUrl(t.url)
                        },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) }
                    )
                }
            }
        },
        containerColor = Bg
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Dynamic page content area — full width.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    val wv = WebView(c)
                    val swipe = SwipeRefreshLayout(c).apply {
                        // The WebView fills the refresh layout, which the factory returns as the
                        // view that fills the Box.
                        addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        setColorSchemeColors(
                            Green.toArgb())
                        // The spinner started by the pull is stopped in onPageFinished or
                        // onReceivedError.
                        setOnRefreshListener { wv.reload() }
                        // Let inner pages scroll; only pull-to-refresh at the top.
                        setOnChildScrollUpCallback { _, _ -> wv.scrollY > 0 }
                    }
                    wv.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Lets page script call window.open without a user tap.
                        javaScriptCanOpenWindowsAutomatically = true
                        // Responsive: respect device width (do NOT force desktop)
                        useWideViewPort = true
                        // With useWideViewPort, pages without a viewport meta tag are zoomed out
                        // to fit the screen width.
                        loadWithOverviewMode = true
                        setSupportZoom(true)
                        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
                        builtInZoomControls = true
                        displayZoomControls = false
                    }
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

                    wv.setDownloadListener { url, ua, cd, mime, _ -> download(c, url, ua, cd, mime) }

                    wv.webViewClient = object : WebViewClient() {
                        // Returning true cancels the load in the WebView; the checks run in order,
                        // so the four contact schemes never reach handleExternal.
                        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                            val url = req.url.toString()
                            val scheme = req.url.scheme ?: ""
                            if (scheme == "tel" || scheme == "mailto" || scheme == "skype" || scheme == "whatsapp") {
                                try { c.startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Exception) {}
                                return true
                            }
                            // Social links: open in the app (handles intent:// too).
                            if (handleExternal(c, url)) return true
                            // Ordinary http(s) links to hosts outside the list end here.
                            return false // loads in WebView
                        }

                        // Resets the error flag so a reload or link click after a failure hides
                        // the overlay.
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { error.value = false }

                        override fun onPageFinished(view: WebView, url: String?) {
                            swipe.isRefreshing = false
                            // Runs after every finished page, because each navigation replaces the
                            // document and drops the injected meta tag and style.
                            if (MOBILE_FIT) view.evaluateJavascript(FIT_JS, null)
                        }

                        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                            // Errors on sub-resources such as images or scripts are ignored; only
                            // a failed page load shows the overlay.
                            if (req.isForMainFrame) { error.value = true; swipe.isRefreshing = false }
                        }
                    }
                    wv.webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView, newProgress: Int) { progress.value = newProgress }
                    }

                    wv.loadUrl(HOME)
                    webRef.value = wv
                    swipe // wrap the WebView in a pull-to-refresh layout
                }
            )

            // Progress bar
            if (progress.value in 1..99) {
                // Shown only while loading: hidden at 0 before the first report and at 100 when
                // done. Example: 45 gives a bar at 0.45.
                LinearProgressIndicator(
                    progress = { progress.value / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = Green
                )
            }

            // Offline / retry screen
            if (error.value) {
                // Drawn after the AndroidView in the same Box, so it covers the WebView while the
                // error flag is set.
                Column(
                    Modifier.fillMaxSize().background(Bg).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Could not load the page. Check your internet connection.",
                        color = Muted, textAlign = TextAlign.Center)
                    // reload() retries the WebView's current URL, which is the page whose
                    // main-frame load failed.
                    Button(onClick = { error.value = false; webRef.value?.reload() },
                        colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                        Text("Retry", color = Color.White)
                    }
                }
            }
        }
    }
}
