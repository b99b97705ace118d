// Stand-in for Unity's UnityPlayer: UnitySendMessage prints and records the message for tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String[]> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[UnityPlayer] UnitySendMessage " + gameObject + "." + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }

    /**
     * A test hook with no Unity counterpart; it returns a copy of the recorded messages.
     */
    public static synchronized List<String[]> getMessages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clearMessages() {
        messages.clear();
    }
}
