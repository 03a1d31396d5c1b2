package com.obmelia.walker.request;

import g.z.b;
import g.z.d;
import g.z.e_2;
import g.z.l;

import okhttp3.ResponseBody;

public interface MusicRequest {

    @e_2("/api/music/queryOne")
    //获取当前答的题目
    g.d<ResponseBody> getCurrentMusicInfo();

    @l("/api/music/commitByAuth")
    //提交答案
    @d
    g.d<ResponseBody> commitMusicAnswer(@b("id") int musicId, @b("answer") String answer,
                                      @b("task_id") int task_id, @b("task_type") int task_type);

    @l("/api/music/commit")
    //游客提交答案
    @d
    g.d<ResponseBody> commitVisitorMusicAnswer(@b("id") int musicId, @b("answer") String answer,
                                             @b("task_id") int task_id, @b("task_type") int task_type);

    @l("/api/music/revive")
    //重置当前错误的题
    @d
    g.d<ResponseBody> resetErrorMusic(@b("id") int musicId);


}
