/*
 * Immutable data for one task row: identity, reward, status, countdown seconds and progress counts
 * that the adapter displays.
 */
package com.obmelia.walker.modules.earn

data class Task(
        val id: TaskId,
        val title: String,
        val desc: String,
        val coins: Int,
        val status: TaskStatus,
        val type: TaskType,
        val doubleCoinsEnable: Int,
        val seconds: Int,
        val progressDone: Int,
        val progressTotal: Int,
) {
}
