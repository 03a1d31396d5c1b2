package com.obmelia.walker.request;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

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
    public final void onFailure(Call<ResponseBody> dVar, Throwable th) {
        Intrinsics.checkNotNullParameter(dVar, "call");
        Intrinsics.checkNotNullParameter(th, "throwable");
        onResponseFailed();
    }

    public abstract void onResponseSucceed(ResultData resultData) throws IOException, JSONException;

    @Override
    public final void onResponse(Call<ResponseBody> dVar, Response<ResponseBody> tVar) {
        Intrinsics.checkNotNullParameter(dVar, "call");
        Intrinsics.checkNotNullParameter(tVar, "response");
        ResponseBody a = tVar.body();
        String str = null;
        if (a != null) {
            try {
                str = a.string();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        if (!tVar.isSuccessful() | (str == null || str.length() == 0)) {
            onResponseFailed();
            return;
        }

        try {
            JSONObject jSONObject = new JSONObject(str);
            int optInt = jSONObject.optInt("code", -1);
            String optString = jSONObject.optString("msg", "出错了（＞﹏＜）");
            if (optInt != 0) {
                Intrinsics.checkNotNullExpressionValue(optString, "msg");
                onResponseSucceed(new ResultData(optInt, optString, new JSONObject()));
                return;
            }

            String decrypt = EncryptUtil.decrypt(jSONObject.optString("data"));
            String str2 = dVar.request().url() + " decryptString:" + decrypt;
            Intrinsics.checkNotNullExpressionValue(decrypt, "decryptString");
            onResponseSucceed(StringsKt.startsWith(decrypt, "{", false) ? new ResultData(optInt, optString, new JSONObject(decrypt)) : new ResultData(optInt, optString, new JSONArray(decrypt)));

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
