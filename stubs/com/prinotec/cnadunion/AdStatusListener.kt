// Stand-in for the ad union (not the real library): told when ads become enabled.
package com.prinotec.cnadunion

interface AdStatusListener {
    fun onAdEnabled()
}
