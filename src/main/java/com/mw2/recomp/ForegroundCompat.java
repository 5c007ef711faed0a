package com.mw2.recomp;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The API 34 form of startForeground, which names the service type the manifest declares for each
 * service. Callers check SDK_INT first; older versions use the two-argument form.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** GameService: declared mediaPlayback, notification id 19799. */
    public static void startForegroundGame(Service service, Notification notification) {
        service.startForeground(19799, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /** GameBuildService: declared dataSync, notification id 19800. */
    public static void startForegroundBuild(Service service, Notification notification) {
        service.startForeground(19800, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
