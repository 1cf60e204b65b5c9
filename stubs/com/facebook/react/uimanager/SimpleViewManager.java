// Stand-in for React Native's SimpleViewManager, the ViewManager base that the app's managers extend.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
