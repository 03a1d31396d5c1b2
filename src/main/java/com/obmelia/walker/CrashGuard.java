/*
 * Keeps the main thread running after chosen exceptions. installForMainLooper posts a runnable at
 * the front of the main queue; that runnable calls Looper.loop() itself and catches whatever
 * escapes. checkIgnorableForMainLooper decides which throwables are swallowed. The rest have the
 * runnable's own frame stripped by removeCrashGuardElement and are rethrown.
 */
package com.obmelia.walker;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class CrashGuard {
    public static final CrashGuard INSTANCE = new CrashGuard();

    public static final String TAG = "CrashGuard";

    public final void installForMainLooper() {
        //用我们自己的循环替代系统循环，这样我们就可以优雅地尝试捕获一些主线程异常。
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // Without this loop, one swallowed throwable would end the runnable, and later
                // throwables would reach the system loop uncaught.
                for (; ; ) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        if (INSTANCE.checkIgnorableForMainLooper(e)) {
                            try {
                                INSTANCE.removeCrashGuardElement(e, this);
                            } catch (Exception ignored) {
                            }
                        } else {
                            INSTANCE.removeCrashGuardElement(e, this);
                            //继续抛出给全局错误处理程序
                            throw e;
                        }
                    }
                }
            }
        });
    }

    /**
     * Subclasses never match, since the simple class name must equal RuntimeException exactly; a
     * null message returns false.
     */
    final boolean checkIgnorableForMainLooper(Throwable e) {
        if (e == null) {
            return false;
        }
        String message = e.getMessage();
        if (message != null) {
            if ("RuntimeException".equals(e.getClass().getSimpleName()) && message.contains("Package not found: com.google.android.webview")) {
                return true;
            }
            if ("RuntimeException".equals(e.getClass().getSimpleName()) && message.contains("Package not found: com.huawei.webview")) {
                return true;
            }
        }
        return false;
    }

    final void removeCrashGuardElement(Throwable throwable, Object from) {
        if (throwable == null) {
            return;
        }
        // Causes are cleaned before this throwable; the self check stops at a throwable that is
        // its own cause.
        if (throwable.getCause() != null && throwable.getCause() != throwable) {
            removeCrashGuardElement(throwable.getCause(), from);
        }
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        ArrayList<StackTraceElement> stackTraceList = new ArrayList<>(Arrays.asList(stackTrace));
        Iterator<StackTraceElement> it = stackTraceList.iterator();
        while (it.hasNext()) {
            StackTraceElement element = it.next();
            if (TextUtils.equals(from.getClass().getName(), element.getClassName())) {
                stackTraceList.remove(element);
                // Only the first matching frame is removed, and breaking at once keeps the
                // iterator unused after the list has changed.
                break;
            }
        }
        throwable.setStackTrace(stackTraceList.toArray(new StackTraceElement[stackTraceList.size()]));
    }
}
