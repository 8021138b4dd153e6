/*
 * Stand-in for the Unity engine's player (the host program, not rebuilt here): each message sent
 * to a game object is printed on one line and kept, so that the example and the tests can read
 * it back.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /**
     * Every message sent, as "object.method(message)".
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
