/*
 * Declares the Retrofit endpoints for the step challenge: challenge info for members and visitors,
 * step reporting, the challenge history, sign-up by type and coin collection. Each returns the raw
 * body.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface MatchRequest {
    @GET("/api/user/challenge")
    fun getMatchInfo(): Call<ResponseBody>

    @GET("/api/taskVisitor/challenge")
    fun getVisitorMatchInfo(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/user/reportSteps")
    fun reportSteps(
        @Field("steps") steps: Int
    ): Call<ResponseBody>

    @GET("/api/user/challengeList")
    fun getMatchRecordList(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/user/signUpChallenge")
    fun joinMatch(
        @Field("type") type: Int
    ): Call<ResponseBody>

    /**
     * The placeholder meets Retrofit's rule that a form-encoded method carries at least one field.
     */
    @FormUrlEncoded
    @POST("/api/user/fetchChallengeCoins")
    fun fetchChallengeCoins(
        @Field("placeholder") placeholder: String = ""
    ): Call<ResponseBody>
}
