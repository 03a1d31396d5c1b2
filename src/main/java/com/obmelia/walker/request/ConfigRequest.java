package com.obmelia.walker.request;

import retrofit2.Call;
import retrofit2.http.GET;

import okhttp3.ResponseBody;

public interface ConfigRequest {
    @GET("/api/isShowShortVideo")
    Call<ResponseBody> shouldShowShortVideo();

    /**
     * The newest version of the app: version_code and download_url.
     */
    @GET("/api/newestVersion")
    Call<ResponseBody> getNewestVersion();
}
