/*
 * Checks getLocaleDateTimeFormat on the module the package creates, with the device set to German.
 * Each call sends a fixed timestamp as a string, along with date and time style names. The value
 * the promise resolves is compared with java.text.DateFormat output for Locale.GERMANY. A
 * timestamp that is not a number must resolve a dash.
 */
package net.landalor.timer;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * getLocaleDateTimeFormat on the module that AndroidBackgroundTimerPackage creates. The device
 * locale is German, so a formatter that ignored it would give the JVM's own locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LocaleDateTimeFormatterTest {

    /**
     * A fixed instant, so the expected and actual strings format the same moment.
     */
    private static final long TIMESTAMP = 1609600000000L;
    private static final Date DATE = new Date(TIMESTAMP);

    private static String format(String timestamp, String dateFormat, String timeFormat) {
        // Stays null if no module has that name, and the call below then throws.
        LocaleDateTimeFormatter formatter = null;
        for (NativeModule candidate : new AndroidBackgroundTimerPackage()
                .createNativeModules(new BridgeReactContext(RuntimeEnvironment.getApplication()))) {
            if (candidate.getName().equals("LocaleDateTimeFormatter")) {
                formatter = (LocaleDateTimeFormatter) candidate;
            }
        }
        String[] resolved = new String[1];
        // A rejection stores "rejected", which fails any comparison, so a rejected call shows up
        // as a mismatch rather than as null.
        formatter.getLocaleDateTimeFormat(timestamp, dateFormat, timeFormat,
                new PromiseImpl(args -> resolved[0] = (String) args[0], args -> resolved[0] = "rejected"));
        // The result is read at once, so this relies on the promise being settled before
        // getLocaleDateTimeFormat returns.
        return resolved[0];
    }

    @Test
    public void formatsInTheDeviceLocaleWithTheGivenStyles() {
        String timestamp = String.valueOf(TIMESTAMP);
        // The style names map to DateFormat styles: short and long as named, default to MEDIUM,
        // weekday to FULL. none leaves that part out, so only a date or only a time instance is
        // used.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.GERMANY).format(DATE),
                format(timestamp, "short", "long"));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(DATE),
                format(timestamp, "default", "none"));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY).format(DATE),
                format(timestamp, "none", "short"));
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL, Locale.GERMANY).format(DATE),
                format(timestamp, "weekday", "none"));
    }

    @Test
    public void aTimestampThatIsNoNumberResolvesADash() {
        // A non-numeric timestamp still resolves, with "-", rather than rejecting.
        assertEquals("-", format("yesterday", "short", "short"));
    }
}
