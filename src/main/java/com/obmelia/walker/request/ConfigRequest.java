package com.obmelia.walker.request;

import g.d;
import g.z.e_2;

import okhttp3.ResponseBody;

public interface ConfigRequest {
    @e_2("/api/isShowShortVideo")
    d<ResponseBody> shouldShowShortVideo();
}
