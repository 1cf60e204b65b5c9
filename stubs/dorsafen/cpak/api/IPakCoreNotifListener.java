// Stand-in for the native PAK core's change notification (see PakCore).
package dorsafen.cpak.api;

public interface IPakCoreNotifListener {
    void onNotification();
}
