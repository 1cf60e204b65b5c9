/*
 * Sets up the process-wide React Native host and the libraries the app relies on before any
 * activity starts. The host merges autolinked packages with the app's own native packages.
 * onCreate loads native libraries, registers orientation lifecycle callbacks, forbids
 * right-to-left layout and starts Branch with logging enabled.
 */
package com.dorsafen.uk.jado;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.soloader.SoLoader;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerPackage;
import com.dorsafen.uk.jado.HapticFeedback.HapticFeedbackPackage;
import com.dorsafen.uk.jado.JadoLogger.JadoLoggerPackage;
import com.dorsafen.uk.jado.LaunchController.LaunchControllerPackage;
import com.dorsafen.uk.jado.LocalNotifications.LocalNotificationControllerPackage;
import com.dorsafen.uk.jado.bufferIndicator.BufferIndicatorPackage;
import com.dorsafen.uk.jado.config.ConfigPackage;
import com.dorsafen.uk.jado.deviceInformation.DeviceInformationPackage;
import com.dorsafen.uk.jado.navBarImmersiveToggle.NavBarImmersiveTogglePackage;
import com.dorsafen.uk.jado.opensettings.OpenSettingsPackage;
import com.dorsafen.uk.jado.storage.LocalStoragePackage;
import com.dorsafen.uk.jado.uiUtilities.UiUtilitiesPackage;

import io.branch.referral.Branch;
import io.branch.rnbranch.RNBranchModule;

import java.util.List;
import java.util.logging.Logger;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Single host for the process, returned by getReactNativeHost; developer support follows
     * BuildConfig.DEBUG, which is false in this release build.
     */
    private final ReactNativeHost mReactNativeHost =
          new ReactNativeHost(this) {
            private final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());

            @Override
            public boolean getUseDeveloperSupport() {
                return BuildConfig.DEBUG;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                @SuppressWarnings("UnnecessaryLocalVariable")
                List<ReactPackage> packages = new PackageList(this).getPackages();
                packages.add(new ConfigPackage());
                packages.add(new OpenSettingsPackage());
                packages.add(new SplashScreenReactPackage());
                packages.add(new ExoPlayerPackage());
                packages.add(new NavBarImmersiveTogglePackage());
                packages.add(new UiUtilitiesPackage());
                packages.add(new DeviceInformationPackage());
                packages.add(new BufferIndicatorPackage());
                packages.add(new LocalNotificationControllerPackage());
                packages.add(new LaunchControllerPackage());
                packages.add(new LocalStoragePackage());
                packages.add(new HapticFeedbackPackage());
                packages.add(new JadoLoggerPackage());

                return packages;
            }
        };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native libraries must be loadable before any React work, so SoLoader is initialized
        // first.
        SoLoader.init(this, /* native exopackage */ false);
        // initializeFlipper has an empty body, but evaluating its argument makes the host build
        // its ReactInstanceManager here, during application start.
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        // Registered once on the application, so the orientation library is told about every
        // activity's lifecycle.
        registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
        // Disables right-to-left layout mirroring, so right-to-left locales still get
        // left-to-right layouts.
        I18nUtil.getInstance().allowRTL(getApplicationContext(), false);

        // Enable Branch SDK logging
        Branch.enableLogging();

        // Initialize Branch SDK
        RNBranchModule.getAutoInstance(this);
    }

    // Flipper is not initialized in this build
        private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
    }
}
