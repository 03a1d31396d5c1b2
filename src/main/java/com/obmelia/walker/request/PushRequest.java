package com.obmelia.walker.request;

import g.z.b;
import g.z.d;
import g.z.l;

import okhttp3.ResponseBody;

public interface PushRequest {
    @l("/api/reportPushToken")
    @d
    g.d<ResponseBody> reportPushToken(@b("brandType") int brandType, @b("pushToken") String pushToken);
}
