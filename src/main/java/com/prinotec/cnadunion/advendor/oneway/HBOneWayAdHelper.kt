package com.prinotec.cnadunion.advendor.oneway

import android.content.Context
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.adtype.HBBaseAd
import com.prinotec.cnadunion.adtype.HBBaseAdLoader

object HBOneWayAdHelper {
    var inited: Boolean = false

    /**
     * Only express has a loader; any other type gets null.
     */
    fun getAdLoader(adPlacementType: AdPlacementType, context: Context, adPlacement: String, adInfo: AdInfo, autoLaunch: Boolean): HBBaseAdLoader<HBBaseAd>? {
        return when (adPlacementType) {
            AdPlacementType.EXPRESS -> HBOneWayExpressAdLoader(context, adPlacement, adInfo)
            else -> null
        }
    }

    fun init(context: Context, appId: String) {
        // Only the first call takes effect.
        if (inited) return
        inited = true
    }
}
