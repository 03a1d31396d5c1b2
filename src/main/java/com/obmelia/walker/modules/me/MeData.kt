/*
 * Describes one settings row: type, icon, title, optional description, switch and divider flags.
 */
package com.obmelia.walker.modules.me

data class MeData(
    val type: MeDataType,
    val imageResource: Int,
    val title: String,
    val desc: String? = null,
    val showSwitchCheck: Boolean = false,
    var checked: Boolean = false,
    val showDivider: Boolean = true,
)
