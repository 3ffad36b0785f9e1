/*
 * Runs PeriodicShort, PeriodicLong and the boot receiver under Robolectric and reads back the
 * notifications they post and the stored data they change. Negative notification ids are the app's
 * own notices; positive ids carry the server's ad numbers. The long-service tests first start the
 * server and sign in through TestSupport, then seed dates relative to today, so each expectation
 * holds whatever day the tests run.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Date;

/** The background services and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns null when no notification with that id is showing, so absence can be asserted.
     */
    private static String title(int _Id) {
        Notification notification = notifications().getNotification(_Id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * The intent wrapped in the notification's content PendingIntent, which is what a tap would
     * open.
     */
    private static Intent target(int _Id) {
        return shadowOf(notifications().getNotification(_Id).contentIntent).getSavedIntent();
    }

    @Test
    public void periodicShortRaisesTheTrackingErrorOnceWhenTheClockWasSetBack() {
        // A stored tracking time one day in the future means the device clock went back since it
        // was saved.
        new Data_User(app()).save_TrackOnAt(Common.datetimeFormat.format(new Date(System.currentTimeMillis() + 86400000L)));
        Robolectric.buildService(PeriodicShort.class).create();

        assertEquals("Date and time error", title(-51));
        assertEquals(MainActivity.class.getName(), target(-51).getComponent().getClassName());
        assertTrue(new Data_User(app()).HasTrackOnAtErr());

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Ten seconds later, a full tick, the notice is not raised again even though it was
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(title(-51));
    }

    @Test
    public void periodicShortTracksARightClockEveryTenSeconds() throws Exception {
        ServiceController<PeriodicShort> service = Robolectric.buildService(PeriodicShort.class).create();
        // On create the service records the current time at once, within 5 s of now.
        Date first = Common.datetimeFormat.parse(new Data_User(app()).TrackOnAt());
        assertTrue(System.currentTimeMillis() - first.getTime() < 5000);

        new Data_User(app()).save_TrackOnAt("1 Jan 2020 10:00:00 AM");
        // A stored time in the past is no error: the next tick simply overwrites it with now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(System.currentTimeMillis() - Common.datetimeFormat.parse(new Data_User(app()).TrackOnAt()).getTime() < 5000);
        assertNull(title(-51));

        // once the service is destroyed, it checks no more
        service.destroy();
        // After destroy, ticks no longer overwrite the stored time.
        new Data_User(app()).save_TrackOnAt("1 Jan 2020 10:00:00 AM");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1 Jan 2020 10:00:00 AM", new Data_User(app()).TrackOnAt());
    }

    @Test
    public void periodicLongAlertsBeforeAndAfterExpiry() throws Exception {
        server();
        readyUser("EG");
        signIn();
        new Data_App(app()).save_ActvNotifyExpPeriod(48);
        Data_User user = new Data_User(app());
        // Activation and membership part 1 both expire tomorrow, inside the 48-unit notify period,
        // while part 2 at day 60 is outside it.
        user.save_ActivationExprOn(day(1));
        new Data_Membership(app()).save_Membership_Parts("EG", "1;" + day(1) + ";0;0¶2;" + day(60) + ";0;0");
        new Data_App(app()).save_LeastVersion(5);
        Robolectric.buildService(PeriodicLong.class).create();

        assertEquals("Activation expires soon", title(-32));
        assertEquals(Activation.class.getName(), target(-32).getComponent().getClassName());
        assertEquals("Membership expires soon", title(-12));
        assertEquals("Upgrade needed", title(-61));
        assertEquals("http://localhost/en/App/", target(-61).getDataString());
        assertNull(title(-33));
        assertNull(title(-13));
        // Only the part that got the pre-expiry notice is marked alerted.
        assertTrue(new Data_Membership(app()).Membership_Part_AlertedPreExpr("EG", "1"));
        assertFalse(new Data_Membership(app()).Membership_Part_AlertedPreExpr("EG", "2"));

        // the server's ads came since: the notice still opens its own target, not the gold ad's
        drainBackground();
        assertEquals("Gold membership", title(12));
        // Ad 12 arriving later did not make the -12 notice's intent carry the ad's innerURL.
        assertNull(target(-12).getStringExtra("innerURL"));

        // once alerted, the same notice is not raised again; after expiry the post notice comes
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Part 1 is now saved past expiry with its third field 1 (alerted), so the pre-expiry
        // notice is skipped and the expired notices -13 and -33 appear instead.
        user.save_ActivationExprOn(day(0));
        new Data_Membership(app()).save_Membership_Parts("EG", "1;" + day(-1) + ";1;0¶2;" + day(60) + ";0;0");
        Robolectric.buildService(PeriodicLong.class).create();
        assertEquals("Activation needed", title(-33));
        assertEquals("Membership expired", title(-13));
        assertEquals(Membership.class.getName(), target(-13).getComponent().getClassName());
        assertNull(title(-32));
        assertNull(title(-12));
        assertNull(title(-61));
    }

    @Test
    public void periodicLongShowsTheServersAdsAndSyncsTheActivation() throws Exception {
        server();
        readyUser("EG");
        signIn();
        new Data_User(app()).save_ActivationExprOn(day(5));
        install("com.example.cloner");
        Robolectric.buildService(PeriodicLong.class).create();

        // Ads and the prevented-app sync arrive from background work, so until() waits for the
        // last of them.
        assertTrue(until(() -> title(4) != null && new Data_App(app()).PreventedApps().length == 1));
        assertEquals("Deals of the week", title(1));
        assertEquals("http://localhost/en/Deals/", target(1).getDataString());
        assertEquals("Gold membership", title(12));
        assertEquals(Membership.class.getName(), target(12).getComponent().getClassName());
        assertEquals("http://localhost/en/Membership/", target(12).getStringExtra("innerURL"));
        assertEquals("New stores", title(3));
        assertEquals(Stores.class.getName(), target(3).getComponent().getClassName());
        // Ad 4's long text goes in the expanded big-text style, and its extra reaches the opened
        // intent as Extra1.
        assertEquals("Show the validation code at the cashier to get your discount.",
                String.valueOf(notifications().getNotification(4).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertEquals("Ad=4", target(4).getStringExtra("Extra1"));
        // The server records when user 7 last fetched ads.
        assertNotNull(standin.StandInServer.adsLastOnAt(7));

        // the activation sync: the app's settings and prevented apps, and a new activation expiry
        assertTrue(until(() -> new Data_User(app()).ActivationExprOn().startsWith(Common.dateFormat.format(Common.Date_addDays(new Date(), 1)))));
        assertEquals(60, new Data_App(app()).ADsCheckPrd());

        // ads that do not repeat were marked alerted: only the repeating one comes again
        String again = Common.ReadHttpConnection_POST("https://localhost/ajax/ADs/Get/", "UsrID=7");
        assertEquals("2", again.split("¶")[0]);
        assertEquals(10, again.split("¶").length);

        // the next pass comes after the ads check period; prevented apps are alerted once initialised
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Sixty minutes matches ADsCheckPrd, so the next pass runs and now raises -103 for the
        // installed prevented app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertEquals("Card Cloner is installed", title(-103));
        assertEquals("http://localhost/en/Prevented/3/", target(-103).getDataString());
    }

    @Test
    public void bootStartsBothServices() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PeriodicShort.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(PeriodicLong.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
