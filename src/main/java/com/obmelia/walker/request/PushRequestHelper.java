package com.obmelia.walker.request;

import e.u.d.j;

public final class PushRequestHelper {
    public static final PushRequestHelper INSTANCE = new PushRequestHelper();
    public static final PushRequest request = RequestManager.INSTANCE.getRetrofit().b(PushRequest.class);

    public final void reportPushToken(int brandType, String pushToken, BaseCallback callback) {
        j.c(pushToken, "pushToken");
        j.c(callback, "callback");

        request.reportPushToken(brandType, pushToken).a(callback);
    }
}
