package com.obmelia.walker.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import android.telephony.TelephonyManager
import com.obmelia.walker.request.EncryptUtil
import com.prinotec.cnframework.mmkv.HBMMKV
import java.util.UUID

/**
 * Device ids for the request parameters. Every request calls these, so none of them throws.
 */
object DeviceIdUtil {
    private const val MMKV_DEVICE_ID = "MMKV_DEVICE_ID"

    /** A random id made on the first call and kept from then on. */
    fun createDeviceId(context: Context): String {
        var id = HBMMKV.getString(MMKV_DEVICE_ID, "")
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "")
            HBMMKV.putString(MMKV_DEVICE_ID, id)
        }
        return id
    }

    /** The IMEI, or "" when the phone permission is missing or the system keeps it back. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String = try {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ""
        else (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
    } catch (e: Exception) {
        ""
    }

    /** An id made from the IMEI when there is one, else the kept device id. */
    fun createImeiDeviceId(context: Context): String {
        val imei = getIMEI(context)
        return if (imei.isEmpty()) createDeviceId(context) else EncryptUtil.getMD5(imei.toByteArray())
    }
}
