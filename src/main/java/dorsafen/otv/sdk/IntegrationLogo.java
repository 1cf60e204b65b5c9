package dorsafen.otv.sdk;

/**
 * The badge that marks a player built for integration. This SDK is a production build
 * ({@link BuildConfig#FLAVOR_stage}), whose players carry no badge, so nothing is shown.
 */
class IntegrationLogo {

    void display(OTVVideoView view) {
        // production build: no integration badge
    }
}
