// Stand-in for the native PAK core's descrambling session (see PakCore).
package dorsafen.cpak.api;

public interface PakCoreDescramblingSession {
    PakCoreDrmSession getDrmSession();

    boolean enqueueScrambledBuffer(byte[] data, byte[] cryptoBox);

    byte[] dequeueClearBuffer();

    void terminateDescramblingSession();
}
