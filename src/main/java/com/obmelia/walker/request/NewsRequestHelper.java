package com.obmelia.walker.request;

import e.u.d.j;

import g.f_2;

import okhttp3.ResponseBody;

public final class NewsRequestHelper {

    public static final NewsRequestHelper INSTANCE = new NewsRequestHelper();
    public static final NewsRequest request = RequestManager.INSTANCE.getRetrofit().b(NewsRequest.class);

    public final void getNewsList(int i, f_2<ResponseBody> callback) {
        j.c(callback, "callback");
        request.getNewsList(i).a(callback);
    }
}
