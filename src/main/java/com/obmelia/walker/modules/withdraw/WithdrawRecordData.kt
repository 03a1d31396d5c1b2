/*
 * One display row of withdraw history: title, formatted date, signed amount and status label.
 */
package com.obmelia.walker.modules.withdraw

data class WithdrawRecordData(val title: String, val date: String, val money: String, val operation: String)
