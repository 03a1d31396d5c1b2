/*
 * Declares the Retrofit service for the task, sign-in, coin, sharing and download endpoints, each
 * method building a Call that is sent only when enqueued or executed. Most operations come in
 * pairs: a /api/task or /api/user path, and a /api/taskVisitor or NoLogin twin with the same
 * fields. TaskRequestHelper picks one of each pair per call. Every response comes back as a raw
 * ResponseBody, so parsing is left to the callbacks.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Implemented at runtime by Retrofit's create() in TaskRequestHelper. Every path begins with a
 * slash, so it resolves against the host root of the configured base URL rather than the base
 * URL's own path.
 */
interface TaskRequest {

    @POST("/api/task/done")
    @FormUrlEncoded
    fun taskDone(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("is_sport") isSport: Int = 0
    ): Call<ResponseBody>

    @POST("/api/taskVisitor/done")
    @FormUrlEncoded
    fun taskVisitorDone(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("is_sport") isSport: Int = 0
    ): Call<ResponseBody>

    /**
     * is_double has no default at this level; the helper supplies 0 when its caller leaves it out.
     */
    @POST("/api/sign/create")
    @FormUrlEncoded
    fun check(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("sign_day") signDay: Int,
            @Field("is_double") isDouble: Int
    ): Call<ResponseBody>

    @POST("/api/taskVisitor/signCreate")
    @FormUrlEncoded
    fun visitorCheck(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("sign_day") signDay: Int,
            @Field("is_double") isDouble: Int
    ): Call<ResponseBody>

    @POST("/api/user/coins")
    fun getCoinsInfo(): Call<ResponseBody>

    @POST("/api/taskVisitor/userCoins")
    fun getVisitorCoinsInfo(): Call<ResponseBody>

    @POST("/api/task/fetch-coin")
    @FormUrlEncoded
    fun getCustomTaskDoneCoins(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("is_double") isDouble: Int,
            @Field("position") position: Int?,
            @Field("sign_day") signDay: Int?,
            @Field("steps") steps: Int?,
            @Field("packageName") packageName: String?,
            @Field("is_music_red_package") isMusicRedPackage: Int?
    ): Call<ResponseBody>

    @POST("/api/taskVisitor/fetchCoin")
    @FormUrlEncoded
    fun getVisitorCustomTaskDoneCoins(
            @Field("task_type") taskType: Int,
            @Field("task_id") taskId: Int,
            @Field("is_double") isDouble: Int,
            @Field("position") position: Int?,
            @Field("sign_day") signDay: Int?,
            @Field("steps") steps: Int?,
            @Field("packageName") packageName: String?,
            @Field("is_music_red_package") isMusicRedPackage: Int?
    ): Call<ResponseBody>

    @POST("/api/task/isCanFetchDrinkCoins")
    fun isCanFetchDrinkCoins(): Call<ResponseBody>

    @POST("/api/taskVisitor/isCanFetchDrinkCoins")
    fun isVisitorCanFetchDrinkCoins(): Call<ResponseBody>

    @POST("/api/task/get-sign-task-list")
    fun getCheckList(): Call<ResponseBody>

    @POST("/api/taskVisitor/getSignTaskList")
    fun getVisitorCheckList(): Call<ResponseBody>

    @POST("/api/task/get-active-coin-list")
    fun getRandomCoinsInfo(): Call<ResponseBody>

    @POST("/api/taskVisitor/getActiveCoinList")
    fun getVisitorRandomCoinsInfo(): Call<ResponseBody>

    @POST("/api/task/list")
    @FormUrlEncoded
    fun getTaskList(@Field("is_sport") isSport: Int = 0): Call<ResponseBody>

    @POST("/api/taskVisitor/list")
    @FormUrlEncoded
    fun getVisitorTaskList(@Field("is_sport") isSport: Int = 0): Call<ResponseBody>

    /**
     * Despite the separate sport path, the helper never overrides is_sport, so this endpoint is
     * also sent 0.
     */
    @POST("/api/task/sport-list")
    @FormUrlEncoded
    fun getSportTaskList(@Field("is_sport") isSport: Int = 0): Call<ResponseBody>

    @POST("/api/taskVisitor/sportList")
    @FormUrlEncoded
    fun getVisitorSportTaskList(@Field("is_sport") isSport: Int = 0): Call<ResponseBody>

    /**
     * A GET with no visitor twin, so the helper calls it the same way whether or not the user is
     * logged in.
     */
    @GET("/api/task/stormPass")
    fun getBreakthroughList(): Call<ResponseBody>

    @POST("/api/user/share")
    fun getWXShareInfo(): Call<ResponseBody>

    @POST("/api/user/shareNoLogin")
    fun getVisitorWXShareInfo(): Call<ResponseBody>

    @GET("/api/task/distributeAppList")
    fun getDownloadTaskList(): Call<ResponseBody>

    @POST("/api/task/installedReport")
    @FormUrlEncoded
    fun reportDownloadTaskDone(@Field("packageName") packageName: String): Call<ResponseBody>

    @GET("/api/isRedPackageFetched")
    fun isRedPackageFetched(): Call<ResponseBody>
}
