package com.obmelia.walker.request;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Callback;

import okhttp3.ResponseBody;

public final class ConfigRequestHelper {
    public static final ConfigRequestHelper INSTANCE = new ConfigRequestHelper();
    public static final ConfigRequest request = RequestManager.INSTANCE.getRetrofit().create(ConfigRequest.class);

    public final void shouldShowShortVideo(Callback<ResponseBody> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        request.shouldShowShortVideo().enqueue(callback);
    }
}
