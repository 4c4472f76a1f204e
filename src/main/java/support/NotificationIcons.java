package support;

import net.landalor.timer.R;

/**
 * Icons of the app's notifications.
 */
public final class NotificationIcons {

    /**
     * The small icon of the timer's foreground notification.
     */
    public static final int smallIcon = R.drawable.ic_notification;

    private NotificationIcons() {
    }
}
