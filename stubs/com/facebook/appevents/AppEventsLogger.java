// Stand-in for the Facebook SDK's AppEventsLogger: app events go to Facebook's server, which is not here, so it
// sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
