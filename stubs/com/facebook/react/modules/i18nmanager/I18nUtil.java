// Stand-in for React Native's I18nUtil. This host lays out no JS views, so there is no layout direction to set.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {
    private static final I18nUtil instance = new I18nUtil();

    public static I18nUtil getInstance() {
        return instance;
    }

    public void allowRTL(Context context, boolean allowRTL) {
    }
}
