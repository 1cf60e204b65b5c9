// Stand-in for the native PAK core (dorsafen.cpak.api, a vendor AAR with its .so). The native library cannot load
// here, so no core is ever created: getInstance() stays null, as on a device without the library, and the SDK's
// PRM paths report PAK unavailable. The types below only give the API's shape.
package dorsafen.cpak.api;

public abstract class PakCore {

    /** Would create the core from the native library, which this build does not have. */
    public static void createInstance() {
    }

    public static PakCore getInstance() {
        return null;
    }

    public static void releaseInstance(EPakReleaseAction action) {
    }

    public abstract String getVersion();

    public abstract PakCoreAndroidPlatformParameters getPlatformParameters();

    public abstract PakCoreDebugSettings getDebugSettings();

    public abstract boolean start();

    public abstract PakCoreDrmAgent getDrmAgent();

    public abstract PakCoreDescramblingSession openDescramblingSession(String signalization, String contentId,
                                                                       byte[] data);
}
