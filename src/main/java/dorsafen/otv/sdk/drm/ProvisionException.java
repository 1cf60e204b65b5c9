package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * The device could not be provisioned for DRM; the player reports it as error -3200.
 */
public class ProvisionException extends IOException {
    public ProvisionException(String message) {
        super(message);
    }
}
