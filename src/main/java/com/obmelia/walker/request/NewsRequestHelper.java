/*
 * Enqueues the paged news list request on a NewsRequest proxy built once from RequestManager's
 * Retrofit, and delivers the raw response to the caller's callback.
 */
package com.obmelia.walker.request;

import retrofit2.Callback;

import okhttp3.ResponseBody;

public final class NewsRequestHelper {

    public static final NewsRequestHelper INSTANCE = new NewsRequestHelper();
    public static final NewsRequest request = RequestManager.INSTANCE.getRetrofit().create(NewsRequest.class);

    public final void getNewsList(int page, Callback<ResponseBody> callback) {
        request.getNewsList(page).enqueue(callback);
    }
}
