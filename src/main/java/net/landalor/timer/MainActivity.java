package net.landalor.timer;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native activity; the timer's notification opens it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "timer";
    }
}
