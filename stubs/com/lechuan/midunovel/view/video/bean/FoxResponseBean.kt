// Stand-in for the Fox (TuiA) ad SDK (not the real library): the custom ad's answer.
package com.lechuan.midunovel.view.video.bean

class FoxResponseBean {
    class DataBean {
        var activityUrl: String? = null
    }
}
