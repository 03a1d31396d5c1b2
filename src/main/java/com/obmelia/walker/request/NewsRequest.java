package com.obmelia.walker.request;

import g.d;
import g.z.e_2;
import g.z.q;

import okhttp3.ResponseBody;

public interface NewsRequest {
    @e_2("/api/news/list")
        //分页获取新闻列表
    d<ResponseBody> getNewsList(@q("page") int page);
}
