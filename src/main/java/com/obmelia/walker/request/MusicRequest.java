/*
 * Declares the Retrofit endpoints for the music quiz: fetching the current question, submitting an
 * answer as a signed-in user or as a visitor, and reviving a wrong question.
 */
package com.obmelia.walker.request;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import okhttp3.ResponseBody;
import retrofit2.Call;

public interface MusicRequest {

    @GET("/api/music/queryOne")
    //获取当前答的题目
    Call<ResponseBody> getCurrentMusicInfo();

    @POST("/api/music/commitByAuth")
    //提交答案
    @FormUrlEncoded
    Call<ResponseBody> commitMusicAnswer(@Field("id") int musicId, @Field("answer") String answer,
                                      @Field("task_id") int task_id, @Field("task_type") int task_type);

    /**
     * Takes the same four form fields as commitMusicAnswer; only the path differs, so the caller
     * chooses the endpoint.
     */
    @POST("/api/music/commit")
    //游客提交答案
    @FormUrlEncoded
    Call<ResponseBody> commitVisitorMusicAnswer(@Field("id") int musicId, @Field("answer") String answer,
                                             @Field("task_id") int task_id, @Field("task_type") int task_type);

    @POST("/api/music/revive")
    //重置当前错误的题
    @FormUrlEncoded
    Call<ResponseBody> resetErrorMusic(@Field("id") int musicId);


}
