package com.obmelia.walker.request;

import e.a0.n;
import e.u.d.j;

import g.d;
import g.f_2;
import g.t;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCallback implements f_2<ResponseBody> {

    public void onResponseFailed() {

    }

    @Override
    public final void onFailure(d<ResponseBody> dVar, Throwable th) {
        j.c(dVar, "call");
        j.c(th, "throwable");
        onResponseFailed();
    }

    public abstract void onResponseSucceed(ResultData resultData) throws IOException, JSONException;

    @Override
    public final void onResponse(d<ResponseBody> dVar, t<ResponseBody> tVar) {
        j.c(dVar, "call");
        j.c(tVar, "response");
        ResponseBody a = tVar.a();
        String str = null;
        if (a != null) {
            try {
                str = a.string();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        if (!tVar.d() | (str == null || str.length() == 0)) {
            onResponseFailed();
            return;
        }

        try {
            JSONObject jSONObject = new JSONObject(str);
            int optInt = jSONObject.optInt("code", -1);
            String optString = jSONObject.optString("msg", "出错了（＞﹏＜）");
            if (optInt != 0) {
                j.b(optString, "msg");
                onResponseSucceed(new ResultData(optInt, optString, new JSONObject()));
                return;
            }

            String decrypt = EncryptUtil.decrypt(jSONObject.optString("data"));
            String str2 = dVar.request().url() + " decryptString:" + decrypt;
            j.b(decrypt, "decryptString");
            onResponseSucceed(n.y(decrypt, "{", false, 2, null) ? new ResultData(optInt, optString, new JSONObject(decrypt)) : new ResultData(optInt, optString, new JSONArray(decrypt)));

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
