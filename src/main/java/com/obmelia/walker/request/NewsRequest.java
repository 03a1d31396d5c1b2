/*
 * Declares the paged news list endpoint, with the page number sent as a query parameter.
 */
package com.obmelia.walker.request;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import okhttp3.ResponseBody;

public interface NewsRequest {
    @GET("/api/news/list")
        //分页获取新闻列表
    Call<ResponseBody> getNewsList(@Query("page") int page);
}
