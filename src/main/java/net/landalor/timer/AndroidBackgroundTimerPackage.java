/*
 * Hooks this library into React Native by handing the bridge its native modules, built on the
 * app's context, and no UI views.
 */
package net.landalor.timer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AndroidBackgroundTimerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new pair of modules sharing one context; Arrays.asList returns a
        // fixed-size list.
        return Arrays.asList(new AndroidBackgroundTimerModule(reactContext),
                new LocaleDateTimeFormatter(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
