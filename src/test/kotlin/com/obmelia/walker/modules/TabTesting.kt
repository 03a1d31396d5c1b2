package com.obmelia.walker.modules

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The started app of a returning user, once the requests of its start have been answered. */
fun AppHost.launchSettled(): MainActivity {
    returningUser()
    val main = launch()
    advance(6000)
    waitUntil { UserInfoManager.INSTANCE.userInfo != null }
    val end = System.currentTimeMillis() + 300
    waitUntil { System.currentTimeMillis() > end }
    return main
}

/** The started app switched to the tab of [itemId] on the bottom navigation. */
fun AppHost.openTab(itemId: Int): MainActivity = launchSettled().also { main ->
    onMain { main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = itemId }
}

/** The dialog of type [T] once it is the latest one shown. */
inline fun <reified T : Dialog> AppHost.dialog(): T {
    waitUntil { (ShadowDialog.getLatestDialog() as? T)?.isShowing == true }
    return ShadowDialog.getLatestDialog() as T
}

fun AppHost.toast(text: String) = waitUntil { ShadowToast.showedToast(text) }

fun AppHost.click(view: View) = onMain { view.performClick() }

/** Clicks the row at [position] once the list has laid it out. */
fun AppHost.clickItem(list: RecyclerView, position: Int) {
    waitUntil { advance(20); list.findViewHolderForAdapterPosition(position) != null }
    click(list.findViewHolderForAdapterPosition(position)!!.itemView)
}
