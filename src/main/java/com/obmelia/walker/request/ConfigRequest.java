package com.obmelia.walker.request;

import retrofit2.Call;
import retrofit2.http.GET;

import okhttp3.ResponseBody;

public interface ConfigRequest {
    @GET("/api/isShowShortVideo")
    Call<ResponseBody> shouldShowShortVideo();
}
