package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class ReminderTest extends BridgeTest {
    @Test public void remindersAreReplacedAsASetAndNotifyWhenDue() {
        long now = System.currentTimeMillis();
        b.setReminders("[{\"id\":7,\"at\":" + (now + 60000) + ",\"title\":\"جلسة\",\"text\":\"محكمة الاستئناف\"},"
            + "{\"id\":8,\"at\":" + (now + 120000) + ",\"title\":\"مذكرة\",\"text\":\"تسليم\"},"
            + "{\"id\":9,\"at\":" + (now - 1000) + ",\"title\":\"قديم\",\"text\":\"\"}]");
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, am.getScheduledAlarms().size());
        assertEquals("7,8", a.getSharedPreferences("rem", 0).getString("ids", null));

        am.fireAlarm(am.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("جلسة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("محكمة الاستئناف", n.extras.getString(Notification.EXTRA_TEXT));

        b.setReminders("[]");
        assertEquals(0, am.getScheduledAlarms().size());
        assertEquals("", a.getSharedPreferences("rem", 0).getString("ids", null));
    }
}
