/*
 * Declares a content provider whose query, insert, update and delete do nothing, returning null or
 * 0. A companion builds the provider's content URI from the package name and caches it in a static
 * field.
 */
package com.obmelia.walker.walk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class WalkProvider extends ContentProvider {

    public WalkProvider() {
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Suffix appended to the package name to form the authority.
     */
    public static final String AUTHORITY_NAME = ".walk_provider";
    public static Uri contentProviderUri;
    public static final Companion Companion = new Companion();

    @Override
    public boolean onCreate() {
        // Returns true without setting anything up, because the provider serves no data.
        return true;
    }

    public static final class Companion {
        public Companion() {
        }

        public final Uri getContentUri(Context context) {
            if (contentProviderUri == null) {
                contentProviderUri = Uri.parse("content://" + context.getPackageName() + AUTHORITY_NAME);
            }
            return contentProviderUri;
        }
    }
}
