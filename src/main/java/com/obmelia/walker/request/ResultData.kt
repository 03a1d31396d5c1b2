/*
 * Holds one response's numeric code, message text and untyped payload.
 */
package com.obmelia.walker.request

data class ResultData (
    val code: Int,
    val msg: String,
    val data: Any
)
