// Stand-in for the native PAK core's platform parameters (see PakCore).
package dorsafen.cpak.api;

import android.content.Context;

public interface PakCoreAndroidPlatformParameters {
    void setContext(Context context);

    boolean setOperatorVaultBuffer(byte[] opVault);

    boolean setUserStoreFilePath(String path);
}
