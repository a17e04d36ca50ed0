/*
 * Stand-in for the Getui push SDK's service (not served on Maven Central). The push service is
 * not rebuilt: this service does nothing.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
