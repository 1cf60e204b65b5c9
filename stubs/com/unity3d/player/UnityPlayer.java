// Stand-in for Unity's UnityPlayer (the Unity engine, which hosts this SDK in a Unity front end, is not rebuilt here):
// a message sent to a Unity game object is printed and kept, in order, in sent.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** The messages sent, as "<gameObject>.<methodName>: <message>". */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        sent.add(gameObject + "." + methodName + ": " + message);
    }
}
