/*
 * Sends the short-video visibility request from ConfigRequest asynchronously and hands the raw
 * response to the given callback.
 */
package com.obmelia.walker.request;

import retrofit2.Callback;

import okhttp3.ResponseBody;

public final class ConfigRequestHelper {
    public static final ConfigRequestHelper INSTANCE = new ConfigRequestHelper();
    /**
     * Created once when the class loads, from RequestManager's Retrofit instance.
     */
    public static final ConfigRequest request = RequestManager.INSTANCE.getRetrofit().create(ConfigRequest.class);

    public final void shouldShowShortVideo(Callback<ResponseBody> callback) {
        request.shouldShowShortVideo().enqueue(callback);
    }
}
