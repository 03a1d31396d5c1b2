// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// a persistent key-value store on SharedPreferences, shared by the app's processes (each read sees what another
// process wrote); changes are announced through HBMMKVProvider's content URIs so that observers there hear of them.
package com.prinotec.cnframework.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import com.prinotec.cnframework.HBApplication

object HBMMKV {
    private val prefs: SharedPreferences
        get() = HBApplication.context.getSharedPreferences("hb_mmkv", Context.MODE_MULTI_PROCESS)

    /** A store of its own under the given id. */
    fun customized(id: String) = Store(HBApplication.context.getSharedPreferences(id, Context.MODE_MULTI_PROCESS))

    class Store(private val prefs: SharedPreferences) {
        fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)
        fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    }

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).commit()
    fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).commit()
    fun getStringSet(key: String, def: Set<String>): Set<String> = prefs.getStringSet(key, def) ?: def
    fun putStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).commit()

    private fun uri(context: Context, key: String): Uri =
        Uri.withAppendedPath(HBMMKVProvider.getContentUri(context), key)

    fun notifyChange(context: Context, key: String) = context.contentResolver.notifyChange(uri(context, key), null)

    fun registerObserver(context: Context, observer: ContentObserver, key: String) =
        context.contentResolver.registerContentObserver(uri(context, key), false, observer)

    fun unregisterObserver(context: Context, observer: ContentObserver) =
        context.contentResolver.unregisterContentObserver(observer)
}
