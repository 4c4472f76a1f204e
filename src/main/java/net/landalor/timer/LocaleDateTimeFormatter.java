/*
 * Native module that formats a millisecond timestamp string as a date, a time or both in the
 * device locale, resolving a JS promise. getLocaleDateTimeFormat maps each style name to a
 * DateFormat constant and chooses the formatter by which names are "none". Any failure resolves
 * "-" instead of rejecting.
 */
package net.landalor.timer;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleDateTimeFormatter extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;

    public LocaleDateTimeFormatter(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "LocaleDateTimeFormatter";
    }

    /**
     * Unknown names, including "none", fall through to FULL; "medium" and "default" both give
     * MEDIUM.
     */
    private int getDateFormatIntFromString(String format) {
        switch(format) {
            case "short":
                return DateFormat.SHORT;
            case "medium":
            case "default":
                return DateFormat.MEDIUM;
            case "long":
                return DateFormat.LONG;
            default:
                return DateFormat.FULL;
        }
    }

    private Locale getLocale() {
        // The locale is read from the current resource configuration on each call, so it follows
        // the device language at that moment.
        return mContext.getResources().getConfiguration().locale;
    }

    @ReactMethod
    public void getLocaleDateTimeFormat(String timestampMillis, String dateFormat, String timeFormat, Promise promise) {
        try {
            Date date = new Date(Long.parseLong(timestampMillis));
            int dateStyle = this.getDateFormatIntFromString(dateFormat);
            int timeStyle = this.getDateFormatIntFromString(timeFormat);
            DateFormat formatter;
            if (!dateFormat.equals("none") && !timeFormat.equals("none")) {
                // date and time formatter
                formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, this.getLocale());
            } else if (!dateFormat.equals("none") && timeFormat.equals("none")) {
                formatter = DateFormat.getDateInstance(dateStyle, this.getLocale());
            } else {
                // Reached when dateFormat is "none". If both names are "none", this still returns
                // a time-only formatter in FULL style.
                formatter = DateFormat.getTimeInstance(timeStyle, this.getLocale());
            }

            promise.resolve(formatter.format(date));
        } catch (Exception e) {
            // A non-numeric timestamp or a null format name ends up here, and the caller receives
            // "-" as a normal result.
            promise.resolve("-");
        }
    }
}
