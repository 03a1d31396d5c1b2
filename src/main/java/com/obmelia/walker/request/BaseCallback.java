/*
 * Turns Retrofit's raw-body callback into two outcomes for subclasses: onResponseSucceed with a
 * parsed ResultData, or onResponseFailed. Transport errors, non-2xx or empty replies, bad JSON,
 * decryption errors, and exceptions thrown from onResponseSucceed all end in onResponseFailed. A
 * reply whose code is not the success code still goes to onResponseSucceed, carrying its msg and
 * an empty JSONObject, so subclasses must check the code.
 */
package com.obmelia.walker.request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCallback implements Callback<ResponseBody> {

    public void onResponseFailed() {

    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable throwable) {
        onResponseFailed();
    }

    public abstract void onResponseSucceed(ResultData resultData) throws IOException, JSONException;

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseBody body = response.body();
        String bodyString = null;
        if (body != null) {
            try {
                bodyString = body.string();
            } catch (IOException e) {
                // sneakyThrow throws the IOException itself, so it leaves onResponse unchecked and
                // never reaches onResponseFailed.
                throw sneakyThrow(e);
            }
        }
        if (!response.isSuccessful() || (bodyString == null || bodyString.length() == 0)) {
            onResponseFailed();
            return;
        }

        try {
            JSONObject json = new JSONObject(bodyString);
            // A missing code becomes -1, which then takes the non-success branch.
            int code = json.optInt("code", -1);
            String msg = json.optString("msg", "出错了（＞﹏＜）");
            if (code != RequestManager.REQUEST_SUCCESS_CODE) {
                onResponseSucceed(new ResultData(code, msg, new JSONObject()));
                return;
            }

            String decryptString = EncryptUtil.decrypt(json.optString("data"));
            // A decrypted payload starting with "{" becomes a JSONObject; anything else, such as
            // "[1,2]", is parsed as a JSONArray.
            onResponseSucceed(decryptString.startsWith("{") ? new ResultData(code, msg, new JSONObject(decryptString)) : new ResultData(code, msg, new JSONArray(decryptString)));

        } catch (Exception e) {
            onResponseFailed();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
