// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// the provider whose authority carries HBMMKV's change notifications; it serves no data.
package com.prinotec.cnframework.mmkv

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

class HBMMKVProvider : ContentProvider() {
    companion object {
        fun getContentUri(context: Context): Uri = Uri.parse("content://" + context.packageName + ".hb_mmkv_provider")
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
