/*
 * Shows a news article in a WebView header row, followed by an endless list of news items with
 * native express ads mixed in. requestNews fetches a page of items into newsList. loadExpressAd
 * fetches ads that are inserted at every fifth position or parked in standbyAdsList for later
 * pages; both paths end with notifyDataSetChanged on HomeAdapter. HomeAdapter reads newsList
 * directly and reserves row 0 for the WebView header, so list index i shows at adapter position i
 * + 1. Scrolling near the end loads more, pull-to-refresh reloads from the starting page, and
 * tapping an item replaces this screen with a new one for that item's URL.
 */
package com.obmelia.walker.modules.news

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.view.CustomWebView
import com.obmelia.walker.common.view.GlideRoundTransform
import com.obmelia.walker.modules.home.HomeFragment.NewsData
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.NewsRequestHelper.INSTANCE as NewsRequestHelper
import com.obmelia.walker.request.ResultData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDeviceUtil
import com.prinotec.cnframework.utils.HBDisplayUtil

import kotlinx.android.synthetic.main.activity_news.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Intent extras under EXTRA_KEY_URL and EXTRA_KEY_PAGE_INDEX decide which page the header loads
 * and which news page the list starts from.
 */
class NewsActivity : BaseActivity() {

    companion object {
        const val TAG: String = "NewsActivity"
        const val EXTRA_KEY_URL: String = "EXTRA_KEY_URL"
        /**
         * Read on every refresh with a default of 1, and written by item clicks as one past the
         * current page.
         */
        const val EXTRA_KEY_PAGE_INDEX: String = "EXTRA_KEY_PAGE_INDEX"
    }

    /**
     * Keeps load-more requests from overlapping: the scroll listener sets it before
     * requestNews(false), and every request outcome clears it, including the no-more-pages return.
     */
    private var isLoadingMore: Boolean = false
    /**
     * Total page count from the last successful response's totalPage. It starts at 0, so a
     * load-more before the first success stops at the page check and shows the toast.
     */
    private var totalNewsPageCount: Int = 0
    /**
     * Created on the first loadExpressAd call that gets past the ad-enabled check, then reused.
     */
    private var ttAdNative: TTAdNative? = null
    /**
     * Pool of loaded ads not yet placed; requestNews draws from it first, and loadExpressAd adds
     * the ads it could not place.
     */
    private val standbyAdsList: ArrayList<TTNativeExpressAd> = ArrayList<TTNativeExpressAd>()
    /**
     * Holds NewsData and TTNativeExpressAd items in display order; the adapter checks each item's
     * type to pick a row layout.
     */
    private val newsList: ArrayList<Any> = ArrayList()
    private val homeAdapter: HomeAdapter = HomeAdapter()
    /**
     * Page last requested; load-more advances it before the request and steps it back on failure.
     */
    private var currentNewsPageIndex: Int = 1

    /**
     * Requests three native express ads and places them into newsList. Does nothing when ads are
     * disabled in HBAdConfigManager or when creating the ad native object throws.
     */
    private fun loadExpressAd() {
        if (!HBAdConfigManager.getAdEnable()) return
        try {
            if (ttAdNative == null) {
                ttAdNative = TTAdSdk.getAdManager().createAdNative(HBApplication.context)
            }
        } catch (e: Exception) {
            // If the SDK can't be used, no ad request is made and no preload event is logged.
            return
        }
        HBAnalytics.logEvent(this, "ad", "news_activity", "preload")

        // Ad width in dp is the screen width less 10 dp on each side; for example, a 1080 px
        // screen at density 3 gives 1080 − 2 × 30 = 1020 px, which is 340 dp.
        val expressWidth = HBDisplayUtil.px2Dp(this, HBDisplayUtil.screenWidth(this) - HBDisplayUtil.dp2Px(this, 10f) * 2)
        val expressHeight = 0.0f

        // The image size passes the same width as an int, with a fixed height of 320.
        val adSlot = AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(3)
                .setOrientation(TTAdConstant.VERTICAL)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setUserID(HBDeviceUtil.getDeviceId())
                .setImageAcceptedSize(expressWidth.toInt(), 320)
                .build()

        ttAdNative?.loadNativeExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener{
            override fun onError(code: Int, msg: String) {
                HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "error")
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                if (ads == null || ads.isEmpty()) return
                // size is read before any insert, so the loop visits only that many positions even
                // though the list grows.
                val size = newsList.size
                val tempAds = ArrayList<TTNativeExpressAd>()
                tempAds.addAll(ads)
                // Place an ad at every fifth news position; leftovers are kept for later pages
                for (i in 0 until size) {
                    // Each insert shifts later items right, which keeps the spacing: with news
                    // n0–n9, an ad goes in at 0, then position 5 holds n4 and gets the next ad,
                    // leaving four news items between ads.
                    if (i % 5 == 0) {
                        if (newsList[i] is NewsData) {
                            if (tempAds.isEmpty()) {
                                // Every slot that finds tempAds empty starts another request,
                                // whose ads are placed by this same callback.
                                loadExpressAd()
                            } else {
                                newsList.add(i, tempAds.removeAt(0))
                            }
                        }
                    }
                }
                // Unplaced ads wait in the pool for the next page of news.
                standbyAdsList.addAll(tempAds)
                homeAdapter.notifyDataSetChanged()
                HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "loaded")
            }
        })
    }

    /**
     * Fetches one page of news. With refresh it restarts from the page index in the intent and
     * replaces the list. Otherwise it moves to the next page and appends, unless the last known
     * page was already reached.
     */
    private fun requestNews(refresh: Boolean) {
        if (refresh) {
            currentNewsPageIndex = intent.getIntExtra(EXTRA_KEY_PAGE_INDEX, 1)
        } else {
            // For example, with page 3 of 3 loaded, this shows a toast and returns without a
            // request; the spinner and load-more flag are cleared so a later scroll can try again.
            if (currentNewsPageIndex >= totalNewsPageCount) {
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
                Toast.makeText(this, "没有更多了哦~", Toast.LENGTH_LONG).show()
                return
            }
            currentNewsPageIndex += 1
        }
        NewsRequestHelper.getNewsList(currentNewsPageIndex, object : BaseCallback() {
            override fun onResponseFailed() {
                // A failed load-more gives its page back, so the next one asks for it again.
                if (!refresh) currentNewsPageIndex -= 1
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
            }

            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONObject
                // totalPage is read on every success, so both refreshes and load-mores update the
                // limit.
                totalNewsPageCount = data.optInt("totalPage")
                // Only ads in newsList are destroyed here; ads waiting in standbyAdsList are kept
                // for the new list.
                if (refresh) {
                    newsList.forEach {
                        if (it is TTNativeExpressAd) {
                            it.setExpressInteractionListener(null)
                            it.destroy()
                        }
                    }
                    newsList.clear()
                }
                // The anonymous TypeToken subclass keeps the generic List<NewsData> type for Gson
                // despite erasure.
                val news = Gson().fromJson<List<NewsData>>(data.optString("list"), object : TypeToken<List<NewsData>>() { }.type)
                newsList.addAll(news)
                val size = newsList.size
                // Fill every fifth news position with a cached ad, or fetch more ads when none are left
                for (i in 0 until size) {
                    // The same spacing rule as in loadExpressAd runs over the whole list;
                    // positions already holding an ad fail the NewsData check and are skipped.
                    if (i % 5 == 0) {
                        if (newsList[i] is NewsData) {
                            if (standbyAdsList.isEmpty()) {
                                loadExpressAd()
                            } else {
                                newsList.add(i, standbyAdsList.removeAt(0))
                            }
                        }
                    }
                }
                homeAdapter.notifyDataSetChanged()
                // Cover images of the new page are preloaded at 120 × 80 dp into Glide's disk
                // cache, so rows can bind from the cache.
                news.forEach {
                    Glide.with(this@NewsActivity)
                            .load(it.coverImgUrl)
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .preload(HBDisplayUtil.dp2Px(this@NewsActivity, 120f).toInt(), HBDisplayUtil.dp2Px(this@NewsActivity, 80f).toInt())
                }
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
            }
        })
    }

    /**
     * Sets up the toolbar, then the list and refresh behaviour, and starts the first news and ad
     * requests together.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        findViewById<TextView>(R.id.toolbarTitle).text = "看一看"
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        // Without an intent, only the toolbar is set up.
        intent ?: return

        // Extra layout space of one screen height makes the layout manager lay out rows beyond the
        // visible area. Together with a prefetch count of 20 and a view cache of 20, this keeps
        // rows, including rendered ads, ready while scrolling.
        val linearLayoutManager = object : LinearLayoutManager(this) {
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                return HBDisplayUtil.screenWithOutNavigationBarHeight(this@NewsActivity)
            }
        }
        linearLayoutManager.initialPrefetchItemCount = 20
        newsRecyclerView?.layoutManager = linearLayoutManager
        newsRecyclerView?.adapter = homeAdapter
        newsRecyclerView?.setItemViewCacheSize(20)
        newsRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                val itemCount = linearLayoutManager.itemCount
                // Load-more starts when the last visible row is within five of the end, for
                // example at row 25 of 30, and only while scrolling down with no load already
                // running.
                if (lastVisibleItemPosition >= itemCount - 5) {
                    if (dy > 0 && !isLoadingMore) {
                        isLoadingMore = true
                        requestNews(false)
                    }
                }
            }
        })
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requestNews(true)
                // A refresh also posts UserInfoChangedEvent on the default EventBus for other
                // subscribers.
                EventBus.getDefault().post(UserInfoChangedEvent())
            }
        })
        requestNews(true)
        // Ads requested here go into whatever news items exist when they arrive. If the news
        // hasn't loaded yet, the loop sees an empty list and every ad goes to the pool.
        loadExpressAd()
        HBAnalytics.logEvent(this, "walk_news", "news_activity", "viewed")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ads in the list and in the pool are released with the screen, listeners first.
        newsList.forEach {
            if (it is TTNativeExpressAd) {
                it.setExpressInteractionListener(null)
                it.destroy()
            }
        }
        standbyAdsList.forEach {
            it.setExpressInteractionListener(null)
            it.destroy()
        }
    }

    /**
     * Adapts newsList plus one header row. View type 0 is the WebView header at position 0, type 1
     * a NewsData row and type 2 an ad row.
     */
    inner class HomeAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The extra row is the header, so an empty list still shows the article.
         */
        override fun getItemCount() = 1 + newsList.size

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> 0
                newsList[position - 1] is NewsData -> 1
                else -> 2
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position == 0) return
            val data = newsList[position - 1]
            if (data is TTNativeExpressAd && holder is AdViewHolder) {
                // The ad view is added to the container only once rendering succeeds, taken out of
                // the row that showed it before. The render() call below starts rendering.
                data.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(view: View, type: Int) {
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "clicked")
                    }

                    override fun onAdShow(view: View, type: Int) {
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "viewed")
                    }

                    override fun onRenderFail(view: View, msg: String, code: Int) {
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "render_fail")
                    }

                    override fun onRenderSuccess(view: View, width: Float, height: Float) {
                        holder.adContainer.removeAllViews()
                        (view.parent as? ViewGroup)?.removeView(view)
                        holder.adContainer.addView(view)
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "render_success")
                    }
                })

                data.setDislikeCallback(this@NewsActivity, object : TTAdDislike.DislikeInteractionCallback {
                    override fun onSelected(position: Int, value: String) {
                        // Choosing a dislike reason empties the container and takes the ad out of
                        // newsList, so a later bind doesn't render it again.
                        holder.adContainer.removeAllViews()
                        newsList.remove(data)
                        data.destroy()
                        homeAdapter.notifyDataSetChanged()
                    }

                    override fun onCancel() {}
                })
                data.render()
            } else if (data is NewsData && holder is NewsViewHolder) {
                // Fills the row with the item's view count, title, time and source, then loads the
                // cover with 6 dp rounded corners.
                holder.watchCountTextView.text = data.views
                holder.titleTextView.text = data.title
                holder.dateTextView.text = data.time
                holder.newTitle.text = data.src
                Glide.with(this@NewsActivity)
                        .load(data.coverImgUrl)
                        .transform(GlideRoundTransform(HBDisplayUtil.dp2Px(this@NewsActivity, 6f).toInt()))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.descImageView)

                // A tap opens a new NewsActivity for this item's URL and finishes this one. The
                // pre-increment also advances this screen's page index, and the new screen's list
                // starts from that next page on its first refresh.
                holder.itemView.setOnClickListener {
                    startActivity(
                            Intent(this@NewsActivity, NewsActivity::class.java)
                                    .putExtra(EXTRA_KEY_URL, data.url)
                                    .putExtra(EXTRA_KEY_PAGE_INDEX, ++currentNewsPageIndex)
                    )
                    finish()
                    HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "list_clicked")
                }
            }
        }

        /**
         * The header is configured when a type-0 holder is created, so its WebView setup runs once
         * per created holder rather than on each bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_news_webview, parent, false)
                val holder = WebViewHolder(rootView)
                initHeaderView(holder)
                holder
            } else if (viewType == 1) {
                val item = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
                NewsViewHolder(item)
            } else {
                val item = LayoutInflater.from(parent.context).inflate(R.layout.item_news_ad, parent, false)
                AdViewHolder(item)
            }
        }

        /**
         * Configures the header WebView and loads the intent URL; with no URL the WebView is left
         * unconfigured and nothing is loaded.
         */
        private fun initHeaderView(holder: WebViewHolder) {
            HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_init")
            val url: String? = intent.getStringExtra(EXTRA_KEY_URL)
            if (url != null) {
                holder.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                holder.webView.settings.javaScriptCanOpenWindowsAutomatically = true
                holder.webView.settings.javaScriptEnabled = true
                holder.webView.settings.allowFileAccess = false
                holder.webView.settings.loadWithOverviewMode = true
                holder.webView.settings.useWideViewPort = true
                holder.webView.settings.domStorageEnabled = true
                holder.webView.webChromeClient = object : WebChromeClient() {
                    // The progress bar shows the load percentage and hides at 100.
                    override fun onProgressChanged(view: WebView?, progress: Int) {
                        if (progress == 100) {
                            holder.progressBar.visibility = View.GONE
                        } else {
                            holder.progressBar.visibility = View.VISIBLE
                            holder.progressBar.progress = progress
                        }
                    }
                }
                holder.webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Network images are blocked from page start until the page finishes, so
                        // they are fetched only after the rest of the page has loaded.
                        view?.settings?.blockNetworkImage = false
                        holder.webView.settings.loadsImagesAutomatically = true
                        HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_page_finished")
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        view?.settings?.blockNetworkImage = true
                    }

                    // Also called for failed sub-resources; only the page itself failing shows the
                    // error layer.
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        super.onReceivedError(view, request, error)
                        if (request.isForMainFrame) holder.networkErrorLayer.visibility = View.VISIBLE
                    }

                    // Every link opens in this same WebView, and returning true marks the load as
                    // handled here.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        view.loadUrl(url)
                        return true
                    }
                }
                // Resize the header item to the page's content height
                holder.webView.setContentHeightListener { height ->
                    holder.itemView.layoutParams.height = height
                    holder.itemView.requestLayout()
                }
                holder.webView.loadUrl(url)
                // The retry button hides the error layer and reloads the same intent URL.
                holder.networkErrorButton.setOnClickListener {
                    holder.networkErrorLayer.visibility = View.INVISIBLE
                    holder.webView.loadUrl(url)
                    HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_network_error_button_clicked")
                }
            }
        }

        /**
         * Holds the header row's views; webView is a CustomWebView, which is where
         * setContentHeightListener comes from.
         */
        inner class WebViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val webView = itemView.findViewById<CustomWebView>(R.id.webView)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val networkErrorLayer = itemView.findViewById<View>(R.id.networkErrorLayer)
            val networkErrorButton = itemView.findViewById<Button>(R.id.networkErrorButton)
        }

        inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val watchCountTextView: TextView = itemView.findViewById(R.id.watchCountTextView)
            val descImageView: ImageView = itemView.findViewById(R.id.descImageView)
            val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
            val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
            val newTitle: TextView = itemView.findViewById(R.id.newTitle)
        }

        /**
         * adContainer receives the rendered ad view in onRenderSuccess and is emptied when a
         * dislike reason is chosen.
         */
        inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adContainer: FrameLayout = itemView.findViewById(R.id.adContainer)
        }
    }
}
