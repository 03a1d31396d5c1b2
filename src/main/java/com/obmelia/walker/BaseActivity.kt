package com.obmelia.walker

import android.os.Bundle
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnframework.HBActivity

/**
 * The base of every screen: sets the status bar (dark icons unless a screen says otherwise).
 */
open class BaseActivity : HBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor()
    }

    open fun setStatusBarColor() {
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }
}
