// Stand-in for the native PAK core's release actions (see PakCore).
package dorsafen.cpak.api;

public enum EPakReleaseAction {
    PAK_RELEASE_DEFAULT,
    PAK_RELEASE_ERASE_DB
}
