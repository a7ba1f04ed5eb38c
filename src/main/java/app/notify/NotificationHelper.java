/*
 * Provides static helpers for the overlay's foreground notification and for pinning shortcuts. The
 * notification builder, the channel factory and the channel lookup all use the same channel id
 * string, so a notification built here lands in the channel created here. Create the channel and
 * register it with the NotificationManager before posting notifications built on it.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.prirerel.mobile.quyou.QyOverlayService;

public abstract class NotificationHelper {
    public static Notification.Builder createOverlayNotification(QyOverlayService service) {
        return new Notification.Builder(service, "quyou_overlay");
    }

    public static NotificationChannel createOverlayChannel() {
        // Importance 2 is the platform's IMPORTANCE_LOW, so the keep-alive notification shows
        // without sound or a heads-up popup.
        return new NotificationChannel("quyou_overlay", "\u76f4\u64ad\u60ac\u6d6e\u7a97", 2);
    }

    public static NotificationChannel getOverlayChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("quyou_overlay");
    }

    public static void setOverlayChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("\u76f4\u64ad\u671f\u95f4\u7684\u60ac\u6d6e\u6570\u636e\u5c0f\u7a97\u4fdd\u6d3b\u901a\u77e5");
    }

    public static boolean pinShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo) {
        // Passing a null callback means no IntentSender is fired when the user confirms the pin.
        // The result is the platform's answer to whether the request could be made.
        return shortcutManager.requestPinShortcut(shortcutInfo, null);
    }
}
