// Stand-in for Firebase Cloud Messaging: keeps the auto-init switch; nothing registers anywhere.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    /**
     * Starts false, unlike Firebase, which enables auto-init unless the manifest disables it.
     */
    private boolean autoInitEnabled;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        System.out.println("[FirebaseMessaging] setAutoInitEnabled " + enabled);
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
