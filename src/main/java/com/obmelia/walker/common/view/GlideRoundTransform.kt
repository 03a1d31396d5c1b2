/*
 * A Glide transformation that first center-crops to the target size and then rounds the corners,
 * so the rounding lands on the visible crop rather than on the full source image.
 */
package com.obmelia.walker.common.view

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Crops the image to the view and rounds its corners by the given radius in pixels. */
class GlideRoundTransform(private val radius: Int) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius)

    /**
     * The radius is part of the cache key, so the same image rounded at two radii is cached twice.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("GlideRoundTransform$radius".toByteArray())
    }

    /**
     * Equality and hash depend only on the radius, matching the cache key, so two instances with
     * the same radius count as one transformation.
     */
    override fun equals(other: Any?) = other is GlideRoundTransform && other.radius == radius

    override fun hashCode() = radius + 31 * javaClass.name.hashCode()
}
