/*
 * Read-only record of one download task: its id, text, coin reward, status, type, required
 * try-play seconds, package name, and the URLs of its APK and logo.
 */
package com.obmelia.walker.modules.earn

data class DownloadTask(val id: TaskId,
                        val title: String,
                        val desc: String,
                        val coins: Int,
                        val status: TaskStatus,
                        val type: TaskType,
                        val tryPlaySeconds: Int,
                        val packageName: String,
                        val apkUrl: String,
                        val logoUrl: String)
