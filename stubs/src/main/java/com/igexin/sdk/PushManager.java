/*
 * Stand-in for the Getui push SDK's entry point (not served on Maven Central). The push service is
 * not rebuilt: it remembers what the app registered and delivers no pushes.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager _Instance = new PushManager();

    private Class<?> m_PushService;
    private Class<? extends GTIntentService> m_IntentService;

    public static PushManager getInstance() {
        return _Instance;
    }

    public void initialize(Context context, Class<?> pushService) {
        m_PushService = pushService;
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        m_IntentService = service;
    }
}
