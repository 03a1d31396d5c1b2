package com.obmelia.walker.request;

import g.d;
import g.z.b;
import g.z.e_2;
import g.z.l;
import g.z.q;

import okhttp3.ResponseBody;

public interface LoginRequest {
    @l("/api/auth/weixin")
    @g.z.d
    g.d<ResponseBody> weixinLogin(@b("code") String code);

    @g.z.d
    @l("/api/user/bound-weixin")
        //绑定微信
    g.d<ResponseBody> weixinBind(@b("code") String code);

    @g.z.d
    @l("/api/user/bound-phone")
        //绑定手机号
    g.d<ResponseBody> phoneBind(@b("phone") String phone, @b("code") String code,
                                @b("code_sign") String codeSign);

    @e_2("/api/message/sendV2")
        //发送验证码
    g.d<ResponseBody> getVerifyCode(@q("phone") String phone);

    @g.z.d
    @l("/api/user/login")
        //手机号登录
    g.d<ResponseBody> phoneLogin(@b("phone") String phone, @b("code") String code,
                                 @b("code_sign") String codeSign);

    @g.z.d
    @l("/api/user/force-bound-phone")
        //强制绑定手机号
    g.d<ResponseBody> forceBindPhone(@b("phone") String phone);

    @g.z.d
    @l("/api/user/force-bound-weixin")
        //强制绑定微信
    g.d<ResponseBody> forceBindWeixin(@b("weixin_id") String weixin_id);

    @l("/api/check-login-status")
        //检查登录状态
    g.d<ResponseBody> checkLoginStatus();

}
