// Stand-in for the native PAK core's debug settings (see PakCore).
package dorsafen.cpak.api;

public interface PakCoreDebugSettings {
    enum EPakCoreDebugLevel {
        WARNING
    }

    void setLogProvider(IPakCoreLogProvider logProvider);

    void setLevel(EPakCoreDebugLevel level);
}
