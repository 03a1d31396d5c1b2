/*
 * Shows a news screen: a web page header loaded from a URL in the intent, followed by a paged news
 * list with native express ads mixed in. requestNews fetches a page and parses it into NewsData
 * items in newsList. It then fills every fifth slot with an ad from standbyAdsList, or calls
 * loadExpressAd when the pool is empty. loadExpressAd places the ads it gets into the same slots
 * and pools the rest. HomeAdapter reads newsList shifted by one row for the header. Tapping a news
 * item opens a new instance of this screen and finishes this one.
 */
package com.common.walker.modules.news

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.view.CustomWebView
import com.obmelia.walker.common.view.GlideRoundTransform
import com.obmelia.walker.modules.home.HomeFragment as NewsFragment
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.NewsRequestHelper.INSTANCE as NewsRequestHelper
import com.obmelia.walker.request.ResultData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDeviceUtil
import com.prinotec.cnframework.utils.HBDisplayUtil

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

class NewsActivity : BaseActivity() {
    companion object {
        const val TAG = "NewsActivity"
        /**
         * Read by initHeaderView when the header row is created; without it the header web view
         * loads nothing.
         */
        const val EXTRA_KEY_URL = "EXTRA_KEY_URL"
        /**
         * Page that a refresh starts from; requestNews defaults it to 1 when the extra is absent.
         */
        const val EXTRA_KEY_PAGE_INDEX = "EXTRA_KEY_PAGE_INDEX"
        private const val NEWS_AD_ID = "YOUR_NEWS_AD_CODE_ID"
    }

    /**
     * Created on the first loadExpressAd call that passes the ad-enabled check, then reused for
     * later loads.
     */
    private var ttAdNative: TTAdNative? = null

    /**
     * Set from the response's totalPage on every successful load; it stays 0 until then, so a
     * load-more before the first success stops at once.
     */
    private var totalNewsPageCount: Int = 0
    /**
     * Last page asked for; load-more raises it before the request and lowers it again on failure.
     */
    private var currentNewsPageIndex: Int = 1

    /**
     * Ads that arrived but found no free slot, used first by the next page before a new ad load is
     * started.
     */
    private val standbyAdsList = mutableListOf<TTNativeExpressAd>()
    /**
     * Holds NewsData and TTNativeExpressAd objects side by side; the adapter tells rows apart by
     * checking each element's type.
     */
    private val newsList = mutableListOf<Any>()
    private val homeAdapter = HomeAdapter()
    /**
     * Set by the scroll listener before a load-more and cleared on every finish path of
     * requestNews, so only one load-more runs at a time.
     */
    private var isLoadingMore: Boolean = false

    private fun loadExpressAd() {
        // When ads are off, no ad is requested and slots that found an empty pool simply stay as
        // news.
        if (!HBAdConfigManager.adEnable) return

        if (ttAdNative == null) ttAdNative = TTAdSdk.getAdManager().createAdNative(HBApplication.context)
        HBAnalytics.logEvent(this, "ad", "news_activity", "preload")

        // Width is the screen width less dp2Px(10) on each side, passed through px2Dp; the same
        // value, truncated, is the accepted image width.
        val expressWidthDp = HBDisplayUtil.px2Dp(this, HBDisplayUtil.screenWidth(this) - HBDisplayUtil.dp2Px(this, 10F) * 2)
        val adSlot = AdSlot.Builder()
            .setCodeId(NEWS_AD_ID)
            .setSupportDeepLink(true)
            .setAdCount(3)
            .setOrientation(TTAdConstant.VERTICAL)
            .setExpressViewAcceptedSize(expressWidthDp, 0F)
            .setUserID(HBDeviceUtil.getDeviceId())
            .setImageAcceptedSize(expressWidthDp.toInt(), 320)
            .build()
        ttAdNative?.loadNativeExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.d(TAG, "新闻广告 onError, code:$code, message:$msg")
                HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "error")
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                // An empty result leaves both newsList and the pool unchanged.
                if (ads.isNullOrEmpty()) {
                    Log.d(TAG, "新闻广告返回为空")
                    return
                }
                // Size is taken before inserting, so the loop only checks slots that existed when
                // the ads arrived. With 10 news items, an ad goes in at 0, then the check at 5
                // finds N4 and inserts there, giving ad, four news, ad. A slot already holding an
                // ad is skipped by the check below.
                val itemCount = newsList.size
                val listToBeAdd = mutableListOf<TTNativeExpressAd>()
                listToBeAdd.addAll(ads)
                // Put an ad in front of every fifth news item; leftovers are kept for later pages
                for (i in 0 until itemCount) {
                    if (i % 5 == 0) {
                        if (newsList[i] !is NewsFragment.NewsData) continue
                        if (listToBeAdd.isEmpty()) {
                            // Running out mid-loop starts another ad request for each remaining
                            // empty slot; those ads are placed when their own callback runs.
                            loadExpressAd()
                        } else {
                            newsList.add(i, listToBeAdd.removeAt(0))
                        }
                    }
                }
                // If ads arrive before any news, itemCount is 0 and all of them go to the pool.
                standbyAdsList.addAll(listToBeAdd)
                homeAdapter.notifyDataSetChanged()
                HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "loaded")
            }
        })
    }

    private fun requestNews(refresh: Boolean) {
        // A refresh starts from the intent's page, so a screen opened from a list tap continues
        // from the page it was given.
        if (refresh) currentNewsPageIndex = intent.getIntExtra(EXTRA_KEY_PAGE_INDEX, 1)
        else {
            // For example, with page 3 of 3 already loaded, the spinner and the guard are reset
            // and a toast says there is no more.
            if (currentNewsPageIndex >= totalNewsPageCount) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isLoadingMore = false
                Toast.makeText(this, "没有更多了哦~", Toast.LENGTH_LONG).show()
                return
            }
            currentNewsPageIndex++
        }

        NewsRequestHelper.getNewsList(currentNewsPageIndex, object : BaseCallback() {
            override fun onResponseFailed() {
                // A failed load-more gives its page back, so the next one asks for it again.
                if (!refresh) currentNewsPageIndex--
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isLoadingMore = false
            }

            override fun onResponseSucceed(resultData: ResultData) {
                // The cast throws if data is not a JSONObject; optInt gives 0 when totalPage is
                // missing.
                val data = resultData.data as JSONObject
                totalNewsPageCount = data.optInt("totalPage")
                if (refresh) {
                    // On refresh, ads already in the list are destroyed before clearing, with
                    // their listener removed first; pooled ads are kept for the new page.
                    newsList.forEach {
                        if (it is TTNativeExpressAd) {
                            it.setExpressInteractionListener(null)
                            it.destroy()
                        }
                    }
                    newsList.clear()
                }
                // The items in list are the ones preloaded below; newsList also keeps earlier
                // pages on load-more.
                val list: List<NewsFragment.NewsData> = Gson().fromJson(data.optString("list"), object : TypeToken<MutableList<NewsFragment.NewsData>>() {}.type)
                newsList.addAll(list)
                val itemCount = newsList.size
                // Same slot filling as in loadExpressAd, but it draws from the pool. Slots from
                // earlier pages that already hold ads are skipped by the type check.
                for (i in 0 until itemCount) {
                    if (i % 5 == 0) {
                        if (newsList[i] !is NewsFragment.NewsData) continue
                        if (standbyAdsList.isEmpty()) {
                            loadExpressAd()
                        } else {
                            newsList.add(i, standbyAdsList.removeAt(0))
                        }
                    }
                }
                homeAdapter.notifyDataSetChanged()
                // Covers are fetched into Glide's resource disk cache at a 120 by 80 size
                // converted by dp2Px, ahead of their rows being bound.
                list.forEach {
                    Glide.with(this@NewsActivity)
                        .load(it.coverImgUrl)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .preload(HBDisplayUtil.dp2Px(this@NewsActivity, 120F).toInt(), HBDisplayUtil.dp2Px(this@NewsActivity, 80F).toInt())
                }
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isLoadingMore = false
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        findViewById<TextView>(R.id.toolbarTitle).text = "看一看"
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { finish() }

        intent ?: return

        val layoutManager = object : LinearLayoutManager(this) {
            // Extra layout space of one screen height lets rows below the visible area be laid out
            // before they scroll in.
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                return HBDisplayUtil.screenWithOutNavigationBarHeight(this@NewsActivity)
            }
        }
        layoutManager.initialPrefetchItemCount = 20
        findViewById<RecyclerView>(R.id.newsRecyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter = homeAdapter
        findViewById<RecyclerView>(R.id.newsRecyclerView)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.newsRecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Triggers only when scrolling down within five rows of the end. With 30 list
                // items plus the header (31 rows), a last visible position of 26 starts the next
                // page.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 5 && dy > 0) {
                    // The guard is set before the request so further scroll events during the load
                    // do nothing.
                    if (isLoadingMore) return
                    isLoadingMore = true
                    requestNews(false)
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setColorSchemeResources(R.color.colorPrimary)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            requestNews(true)
            // A pull-to-refresh also posts a UserInfoChangedEvent on the default EventBus besides
            // reloading page data.
            EventBus.getDefault().post(UserInfoChangedEvent())
        }

        // The news request and the ad load start together. Whichever answers first decides whether
        // ads go straight into the list or into the pool.
        requestNews(true)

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
     * Row 0 is always the web page header; row p shows newsList[p - 1].
     */
    inner class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val watchCountTextView: TextView = itemView.findViewById(R.id.watchCountTextView)
            val descImageView: ImageView = itemView.findViewById(R.id.descImageView)
            val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
            val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
            val newTitle: TextView = itemView.findViewById(R.id.newTitle)
        }

        inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adContainer: FrameLayout = itemView.findViewById(R.id.adContainer)
        }

        inner class WebViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val webView: CustomWebView = itemView.findViewById(R.id.webView)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val networkErrorLayer: View = itemView.findViewById(R.id.networkErrorLayer)
            val networkErrorButton: Button = itemView.findViewById(R.id.networkErrorButton)
        }

        override fun getItemCount(): Int {
            // The extra row is the header, so an empty newsList still shows one row.
            return newsList.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) return 0
            // Every element that is not NewsData is shown as an ad row.
            return if (newsList[position - 1] is NewsFragment.NewsData) 1
            else 2
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header is set up once in onCreateViewHolder, so binding it does nothing.
            if (position == 0) return

            val item = newsList[position - 1]
            if (item is TTNativeExpressAd && holder is AdViewHolder) {
                // Setting the listener again on each bind points the callbacks at the holder now
                // showing this ad.
                item.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(view: View?, type: Int) {
                        Log.d(TAG, "news ad onAdClicked")
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "clicked")
                    }

                    override fun onAdShow(view: View?, type: Int) {
                        Log.d(TAG, "news ad onAdShow")
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "viewed")
                    }

                    override fun onRenderFail(view: View?, msg: String?, code: Int) {
                        Log.d(TAG, "news ad onRenderFail msg:$msg, code:$code")
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "render_fail")
                    }

                    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                        // Clears the views a recycled holder may still hold from an earlier ad, and
                        // takes the ad's view out of the row that showed it before.
                        holder.adContainer.removeAllViews()
                        (view?.parent as? ViewGroup)?.removeView(view)
                        holder.adContainer.addView(view)
                        Log.d(TAG, "news ad onRenderSuccess width:$width, height:$height")
                        HBAnalytics.logEvent(this@NewsActivity, "ad", "news_activity", "render_success")
                    }
                })
                item.setDislikeCallback(this@NewsActivity, object : TTAdDislike.DislikeInteractionCallback {
                    override fun onShow() {
                    }

                    override fun onSelected(position: Int, value: String?) {
                        // The disliked ad leaves newsList, so a later bind doesn't render it again.
                        holder.adContainer.removeAllViews()
                        newsList.remove(item)
                        item.destroy()
                        homeAdapter.notifyDataSetChanged()
                    }

                    override fun onCancel() {
                    }

                    override fun onRefuse() {
                    }
                })
                // The ad view reaches the row only through onRenderSuccess; a failed render leaves
                // the container as it was.
                item.render()
            } else if (item is NewsFragment.NewsData && holder is NewsViewHolder) {
                holder.watchCountTextView.text = item.views
                holder.titleTextView.text = item.title
                holder.dateTextView.text = item.time
                holder.newTitle.text = item.src

                // Covers are drawn with 6-unit rounded corners as converted by dp2Px, using the
                // same resource disk cache as the preload.
                Glide.with(this@NewsActivity)
                    .load(item.coverImgUrl)
                    .transform(GlideRoundTransform(HBDisplayUtil.dp2Px(this@NewsActivity, 6F).toInt()))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.descImageView)
                holder.itemView.setOnClickListener {
                    startActivity(
                        Intent(this@NewsActivity, NewsActivity::class.java)
                            .putExtra(EXTRA_KEY_URL, item.url)
                            .putExtra(EXTRA_KEY_PAGE_INDEX, ++currentNewsPageIndex)
                    )
                    // Finishing means the new screen replaces this one instead of stacking on it.
                    finish()
                    HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "list_clicked")
                }
            }
        }

        private fun initHeaderView(viewHolder: WebViewHolder) {
            HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_init")
            // The event is logged even when the URL extra is missing and setup stops here.
            val url = intent.getStringExtra(EXTRA_KEY_URL) ?: return
            Log.d(TAG, "url:$url")
            viewHolder.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            viewHolder.webView.settings.javaScriptCanOpenWindowsAutomatically = true
            viewHolder.webView.settings.javaScriptEnabled = true
            viewHolder.webView.settings.allowFileAccess = true
            viewHolder.webView.settings.loadWithOverviewMode = true
            viewHolder.webView.settings.useWideViewPort = true
            viewHolder.webView.settings.domStorageEnabled = true

            viewHolder.webView.setWebChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    viewHolder.progressBar.progress = newProgress
                    // The bar hides once progress reaches 100 and shows again for any later load.
                    viewHolder.progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                }
            })
            viewHolder.webView.setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Network images stay blocked from page start until the page finishes, then
                    // loading is re-enabled.
                    view?.settings?.blockNetworkImage = false
                    viewHolder.webView.settings.loadsImagesAutomatically = true
                    HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_page_finished")
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    view?.settings?.blockNetworkImage = true
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Every link is loaded in this same web view, and true tells the web view not
                    // to handle the URL itself.
                    view.loadUrl(url)
                    return true
                }

                // This overload is also called for failed sub-resources; only the page itself
                // failing shows the error layer.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    if (request.isForMainFrame) viewHolder.networkErrorLayer.visibility = View.VISIBLE
                }
            })

            // The header row's height follows the value this listener reports, and requestLayout
            // makes the list measure it again.
            viewHolder.webView.setContentHeightListener {
                viewHolder.itemView.layoutParams.height = it
                viewHolder.itemView.requestLayout()
            }
            viewHolder.webView.loadUrl(url)

            viewHolder.networkErrorButton.setOnClickListener {
                // Retry hides the error layer before reloading the same URL, so a new main-frame
                // error can show it again.
                viewHolder.networkErrorLayer.visibility = View.INVISIBLE
                viewHolder.webView.loadUrl(url)
                HBAnalytics.logEvent(this@NewsActivity, "walk_news", "news_activity", "webview_network_error_button_clicked")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_news_webview, parent, false)
                val viewHolder = WebViewHolder(v)
                // The web view is set up when the holder is created, not on bind, so scrolling
                // does not reload the page.
                initHeaderView(viewHolder)
                return viewHolder
            } else if (viewType == 1) {
                val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
                return NewsViewHolder(v)
            } else {
                // Every type other than 0 and 1 gets the ad layout, matching the fallback in
                // getItemViewType.
                val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_news_ad, parent, false)
                return AdViewHolder(v)
            }
        }

    }
}
