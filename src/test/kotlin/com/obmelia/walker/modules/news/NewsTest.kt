/*
 * Robolectric tests of the news article screen. The first test opens an article on page 1 and
 * follows the list below it, which holds the article row, ad rows and news rows, as scrolling
 * loads page 2 and then finds no more. Clicking a news row closes the screen and starts a new one
 * for that article, with the next page index. The second test calls the web view's client directly
 * with a failure for a sub-resource and then for the main frame. Only the main-frame failure shows
 * the error layer.
 */
package com.obmelia.walker.modules.news

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.AppHost
import com.obmelia.walker.R
import com.obmelia.walker.common.SingleTopIntent
import com.prinotec.cnframework.HBApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** The article screen against the replacement server (news: 6 items, 3 a page). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class NewsTest {
    @get:Rule
    val app = AppHost()

    @Test
    fun anArticleAboveThePagedNewsWithAdsOpensTheNextArticle() {
        app.returningUser()
        // The intent asks for page index 1, so the first rows under the article come from page 1.
        val news = app.start(NewsActivity::class.java, SingleTopIntent(HBApplication.context, NewsActivity::class.java)
            .putExtra(NewsActivity.EXTRA_KEY_URL, "https://news.example/0").putExtra(NewsActivity.EXTRA_KEY_PAGE_INDEX, 1))
        val list = news.findViewById<RecyclerView>(R.id.newsRecyclerView)
        // Reads every row's view type on the main thread, and reads the adapter again on each call
        // because its item count grows while the test waits.
        fun types() = app.onMain { (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) } }
        app.waitUntil { types() == listOf(0, 2, 1, 1, 1) } // the article, an ad, page 1
        assertEquals("https://news.example/0", app.onMain { shadowOf(news.findViewById<WebView>(R.id.webView)).lastLoadedUrl })
        // Gives the ad row time to fill its container before the check below expects exactly one
        // child view in it.
        app.advance(100)
        // Position 1 is the row of type 2, the ad.
        assertEquals(1, app.onMain { list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<FrameLayout>(R.id.adContainer).childCount })
        // Scrolls far past the end of the three news rows so that the list asks for the next page.
        app.onMain { list.scrollBy(0, 2000) }
        // Page 2 adds three news rows and a second ad. The two ads sit at positions 1 and 6, five
        // rows apart.
        app.waitUntil { types() == listOf(0, 2, 1, 1, 1, 1, 2, 1, 1) } // and page 2, an ad every fifth row
        app.advance(100)
        app.onMain { list.scrollBy(0, 2000) }
        // Six items at three a page means that page 2 was the last, so the third scroll only shows
        // the toast.
        assertEquals("没有更多了哦~", ShadowToast.getTextOfLatestToast())
        // Position 2 is the first news row of type 1.
        app.onMain { list.scrollToPosition(2) }
        app.advance(100)
        app.onMain { list.findViewHolderForAdapterPosition(2)!!.itemView.performClick() }
        // The click replaces this screen; it does not stack a second one on top of it.
        assertTrue(news.isFinishing)
        val next = app.startNext(NewsActivity::class.java).intent
        assertEquals("https://news.example/1", next.getStringExtra(NewsActivity.EXTRA_KEY_URL))
        // The new screen starts at page 3, one past page 2, which was the last page loaded here.
        assertEquals(3, next.getIntExtra(NewsActivity.EXTRA_KEY_PAGE_INDEX, 0))
    }

    /**
     * A minimal request for the article URL. The two calls below differ only in whether it is for
     * the main frame.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://news.example/0")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlyTheArticlePageFailingShowsTheErrorLayer() {
        val news = app.start(NewsActivity::class.java, SingleTopIntent(HBApplication.context, NewsActivity::class.java)
            .putExtra(NewsActivity.EXTRA_KEY_URL, "https://news.example/0"))
        // Waits until the web view is in the layout before the test drives its client by hand.
        app.waitUntil { app.onMain { news.findViewById<WebView>(R.id.webView) } != null }
        val webView = news.findViewById<WebView>(R.id.webView)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val layer = { app.onMain { news.findViewById<View>(R.id.networkErrorLayer).visibility } }
        app.onMain { shadowOf(webView).webViewClient.onReceivedError(webView, request(false), error) } // an image of the page
        // The layer stays INVISIBLE, not GONE, while no main-frame error has come.
        assertEquals(View.INVISIBLE, layer())
        app.onMain { shadowOf(webView).webViewClient.onReceivedError(webView, request(true), error) }
        assertEquals(View.VISIBLE, layer())
    }
}
