// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// the Application base that holds the application and its context for the whole process.
package com.prinotec.cnframework;

import android.app.Application;
import android.content.Context;

public class HBApplication extends Application {
    public static Context context;
    public static Application application;

    public static Context getContext() {
        return context;
    }

    /** Java callers reach the context as HBApplication.Companion.getContext(). */
    public static final class Companion {
        public static Context getContext() {
            return context;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        context = this;
    }
}
