/*
 * Maps the integer codes the server sends for task ids, types and statuses to enums, with an
 * UNKNOWN entry of -1 for anything not listed. Each lookup scans values() and returns the first
 * entry with that code, so a new or unlisted code yields UNKNOWN instead of throwing.
 */
package com.obmelia.walker.modules.earn

import androidx.annotation.DrawableRes
import com.obmelia.walker.R

/**
 * The server's task ids; idName names the task in analytics, drawableId is its icon.
 */
enum class TaskId(val value: Int, val idName: String, @DrawableRes val drawableId: Int) {
    CHECK_IN(1, "check_in", R.drawable.ic_task_check_in),
    NEWER_RED_PACKAGE(2, "newer_red_package", R.drawable.ic_task_newer_red_package),
    STEP_WITHDRAW_COINS(3, "step_withdraw_coins", R.drawable.ic_task_step_withdraw_coins),
    RANDOM_COINS(4, "random_coins", R.drawable.ic_task_random_coins),
    /**
     * The four corner entries share the random coins icon and differ from RANDOM_COINS only in id
     * and analytics name.
     */
    RANDOM_COINS_LEFT_TOP(5, "random_coins_left_top", R.drawable.ic_task_random_coins),
    RANDOM_COINS_LEFT_BOTTOM(6, "random_coins_left_bottom", R.drawable.ic_task_random_coins),
    RANDOM_COINS_RIGHT_TOP(7, "random_coins_right_top", R.drawable.ic_task_random_coins),
    RANDOM_COINS_RIGHT_BOTTOM(8, "random_coins_right_bottom", R.drawable.ic_task_random_coins),
    NEWS(9, "news", R.drawable.ic_task_news),
    MUSIC(10, "music", R.drawable.ic_task_music),
    MATCH(11, "match", R.drawable.ic_task_match),
    DOUBLE(12, "double", R.drawable.ic_task_double),
    WATCH_VIDEO_AD(13, "watch_video_ad", R.drawable.ic_task_watch_video_ad),
    GAME_AD(14, "game_ad", R.drawable.ic_task_game_ad),
    SHARE_TO_FRIEND(15, "share_to_friend", R.drawable.ic_task_share_to_friend),
    INVITE_FRIEND(16, "invite_friend", R.drawable.ic_task_invite_friend),
    BIND_PHONE(17, "bind_phone", R.drawable.ic_task_bind_phone),
    BIND_WEIXIN(18, "bind_weixin", R.drawable.ic_task_bind_weixin),
    INPUT_INVITE_CODE(19, "input_invite_code", R.drawable.ic_task_input_invite_code),
    FIRST_TIME_WITHDRAW(20, "first_time_withdraw", R.drawable.ic_task_first_time_withdraw),
    SPORT_WALK(21, "sport_walk", R.drawable.ic_task_sport_walk),
    SPORT_RUN(22, "sport_run", R.drawable.ic_task_sport_run),
    SPORT_DRINK(23, "sport_drink", R.drawable.ic_task_sport_drink),
    SPORT_SETUP_PUSHUP(24, "sport_setup_pushup", R.drawable.ic_task_sport_setup_pushup),
    SPORT_SWIM(25, "sport_swim", R.drawable.ic_task_sport_swim),
    /**
     * These two have no icon of their own and use the unknown task's icon.
     */
    BREAKTHROUGH(26, "breakthrough", R.drawable.ic_task_unknown),
    LUCK_DRAW(27, "luck_draw", R.drawable.ic_task_unknown),
    /**
     * Fallback returned by getTaskId; no server id listed here is -1.
     */
    UNKNOWN(-1, "unknown", R.drawable.ic_task_unknown)
}

/**
 * Same code-to-enum scheme as TaskId; getTaskType falls back to UNKNOWN.
 */
enum class TaskType(val value: Int) {
    CHECK_IN(1), EVERY_DAY(2), LIFE_CYCLE(3), NEWER_RED_PAPER(4), NEWS(5), MATCH(6), STEP_WITHDRAW_COINS(7),
    RANDOM_COINS(8), MUSIC(9), UNKNOWN(-1)
}

/**
 * Example: getTaskStatus(2) gives CAN_GET, and getTaskStatus(5) gives UNKNOWN.
 */
enum class TaskStatus(val value: Int) {
    TODO(0), WAITING_TODO(1), CAN_GET(2), DONE(3), UNKNOWN(-1)
}

/**
 * Unlike the enums above, this one carries no server code and has no lookup.
 */
enum class CheckStatus {
    NOT_CHECKED, CHECKED
}

/** The id the server sent, or UNKNOWN. */
fun getTaskId(id: Int): TaskId = TaskId.values().firstOrNull { it.value == id } ?: TaskId.UNKNOWN

/**
 * Example: getTaskType(7) gives STEP_WITHDRAW_COINS, and getTaskType(0) gives UNKNOWN.
 */
fun getTaskType(type: Int): TaskType = TaskType.values().firstOrNull { it.value == type } ?: TaskType.UNKNOWN

fun getTaskStatus(status: Int): TaskStatus = TaskStatus.values().firstOrNull { it.value == status } ?: TaskStatus.UNKNOWN
