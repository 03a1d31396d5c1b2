/*
 * Reports a push token asynchronously; the callback is a BaseCallback, so the reply arrives either
 * decoded as ResultData or as a failure.
 */
package com.obmelia.walker.request;

public final class PushRequestHelper {
    public static final PushRequestHelper INSTANCE = new PushRequestHelper();
    public static final PushRequest request = RequestManager.INSTANCE.getRetrofit().create(PushRequest.class);

    public final void reportPushToken(int brandType, String pushToken, BaseCallback callback) {
        request.reportPushToken(brandType, pushToken).enqueue(callback);
    }
}
