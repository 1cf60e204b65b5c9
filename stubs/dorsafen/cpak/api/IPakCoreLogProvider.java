// Stand-in for the native PAK core's log sink (see PakCore).
package dorsafen.cpak.api;

public interface IPakCoreLogProvider {
    void log(String message);
}
