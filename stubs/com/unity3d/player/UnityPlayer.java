// Stand-in for Unity's UnityPlayer (the Unity engine, which hosts this SDK in a Unity front end, is not rebuilt here):
// a message sent to a Unity game object is printed.
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
