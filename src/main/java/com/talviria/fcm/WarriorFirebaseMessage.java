/*
 * Turns on Firebase Messaging's automatic initialization when init is called; nothing else is
 * configured here.
 */
package com.talviria.fcm;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase Cloud Messaging, turned on when "firebase_cloud_message_enable" is "1".
 */
public class WarriorFirebaseMessage {
    private static WarriorFirebaseMessage m_Inst = null;

    public static WarriorFirebaseMessage getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFirebaseMessage();
        }
        return m_Inst;
    }

    public void init() {
        // Lets Firebase create the messaging registration token without any further call.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }
}
