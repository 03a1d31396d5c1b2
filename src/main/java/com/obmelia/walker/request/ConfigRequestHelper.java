package com.obmelia.walker.request;

import e.u.d.j;

import g.f_2;

import okhttp3.ResponseBody;

public final class ConfigRequestHelper {
    public static final ConfigRequestHelper INSTANCE = new ConfigRequestHelper();
    public static final ConfigRequest request = RequestManager.INSTANCE.getRetrofit().b(ConfigRequest.class);

    public final void shouldShowShortVideo(f_2<ResponseBody> callback) {
        j.c(callback, "callback");
        request.shouldShowShortVideo().a(callback);
    }
}
