/*
 * Wraps TaskRequest so that callers fire a request with only a callback. Each method builds the
 * matching Call and enqueues it, returning at once while the result arrives on the given Callback.
 * For paired endpoints, login state is read through UserInfoManager.isLogin() at the moment of
 * each call. A login or logout between two calls therefore switches the endpoint used by the next
 * one.
 */
package com.obmelia.walker.request

import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager

import okhttp3.ResponseBody
import retrofit2.Callback

// Logged-in users go to the user endpoints, everyone else to the taskVisitor ones.
object TaskRequestHelper {

    /**
     * Built once, when the object is first accessed, so RequestManager's Retrofit must be ready by
     * then; every method shares this instance.
     */
    private val request: TaskRequest = RequestManager.getRetrofit().create(TaskRequest::class.java)

    fun taskDone(taskType: Int, taskId: Int, isSport: Int, callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.taskDone(taskType, taskId, isSport).enqueue(callback)
        } else {
            request.taskVisitorDone(taskType, taskId, isSport).enqueue(callback)
        }
    }

    /**
     * isDouble has a default but comes before callback. A caller that omits it must pass callback
     * by name, and is_double is then sent as 0.
     */
    fun check(taskType: Int, taskId: Int, signDay: Int, isDouble: Int = 0, callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.check(taskType, taskId, signDay, isDouble).enqueue(callback)
        } else {
            request.visitorCheck(taskType, taskId, signDay, isDouble).enqueue(callback)
        }
    }

    fun getCoinsInfo(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getCoinsInfo().enqueue(callback)
        } else {
            request.getVisitorCoinsInfo().enqueue(callback)
        }
    }

    /**
     * Every extra defaults to null, so positional arguments stop at isDouble. For example, a
     * caller setting only steps = 3000 passes steps and callback by name. The form then holds just
     * task_type, task_id, is_double=0 and steps=3000.
     */
    fun getCustomTaskDoneCoins(
            taskType: Int,
            taskId: Int,
            isDouble: Int = 0,
            position: Int? = null,
            signDay: Int? = null,
            steps: Int? = null,
            packageName: String? = null,
            isMusicRedPackage: Int? = null,
            callback: Callback<ResponseBody>
    ) {
        if (UserInfoManager.isLogin()) {
            request.getCustomTaskDoneCoins(taskType, taskId, isDouble, position, signDay, steps, packageName, isMusicRedPackage).enqueue(callback)
        } else {
            request.getVisitorCustomTaskDoneCoins(taskType, taskId, isDouble, position, signDay, steps, packageName, isMusicRedPackage).enqueue(callback)
        }
    }

    fun isCanFetchDrinkCoins(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.isCanFetchDrinkCoins().enqueue(callback)
        } else {
            request.isVisitorCanFetchDrinkCoins().enqueue(callback)
        }
    }

    fun getCheckList(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getCheckList().enqueue(callback)
        } else {
            request.getVisitorCheckList().enqueue(callback)
        }
    }

    fun getRandomCoinsInfo(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getRandomCoinsInfo().enqueue(callback)
        } else {
            request.getVisitorRandomCoinsInfo().enqueue(callback)
        }
    }

    /**
     * Takes no sport flag, so both the user and visitor paths post is_sport=0 through the
     * interface default.
     */
    fun getTaskList(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getTaskList().enqueue(callback)
        } else {
            request.getVisitorTaskList().enqueue(callback)
        }
    }

    /**
     * Also posts is_sport=0, because the interface default applies here too.
     */
    fun getSportTaskList(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getSportTaskList().enqueue(callback)
        } else {
            request.getVisitorSportTaskList().enqueue(callback)
        }
    }

    /**
     * This call and the download-list, install-report and red-package calls below each have a
     * single endpoint and ignore login state.
     */
    fun getBreakthroughList(callback: Callback<ResponseBody>) {
        request.getBreakthroughList().enqueue(callback)
    }

    fun getWXShareInfo(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin()) {
            request.getWXShareInfo().enqueue(callback)
        } else {
            request.getVisitorWXShareInfo().enqueue(callback)
        }
    }

    fun getDownloadTaskList(callback: Callback<ResponseBody>) {
        request.getDownloadTaskList().enqueue(callback)
    }

    fun reportDownloadTaskDone(packageName: String, callback: Callback<ResponseBody>) {
        request.reportDownloadTaskDone(packageName).enqueue(callback)
    }

    fun isRedPackageFetched(callback: Callback<ResponseBody>) {
        request.isRedPackageFetched().enqueue(callback)
    }
}
