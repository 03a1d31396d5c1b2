/*
 * Immutable amount, coin and newer-only values plus mutable enabled and selected flags.
 */
package com.obmelia.walker.modules.withdraw

data class WithdrawData(val money: String, val coins: String, val newerOnly: Boolean, var enable: Boolean, var isSelected: Boolean)
