/*
 * Drives MainActivity, the sales card, through Robolectric using TestSupport helpers: readyUser
 * seeds a user and membership, card() opens the card, and nextStarted or waitStarted read the
 * intents it fires. Tests cover the launch hand-off, the ticking clock and validation code, the
 * timer threads' life cycle, the shown membership data, the lock screen's order of conditions, and
 * the navigation from tabs, drawer and back.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sales card, the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SalesCardTest {

    @Test
    public void startHandsANewUserOverToLogin() {
        // A fresh install has no user, so setup() alone triggers the hand-off checked below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The two background services must start in this order: short first, then long.
        assertEquals(PeriodicShort.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(PeriodicLong.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());

        // The move to Login comes after setup(), so waitStarted polls for it; isContinue true
        // marks a hand-off flow, and the card finishes itself so back cannot reach it.
        Intent next = waitStarted();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isContinue", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clockShowsTheTimeAndTheDaysValidationCode() {
        readyUser("EG");
        MainActivity activity = card();
        // The code is filled in from a timer, so until() polls rather than reading at once.
        assertTrue(until(() -> text(activity, R.id.salescard_txt__validation_code).matches("\\d{6}")));
        // Shown as dd/MM/yyyy, two spaces, then a 12-hour time with AM or PM.
        assertTrue(text(activity, R.id.salescard_txt__TodayNow).matches("\\d\\d/\\d\\d/\\d{4}  \\d\\d:\\d\\d:\\d\\d [AP]M"));

        // the same day keeps the code; a new day computes it again
        TextView code = activity.findViewById(R.id.salescard_txt__validation_code);
        code.setText("");
        pause(1500);
        // After 1.5 seconds of ticks the cleared code stays empty, so the code is not computed
        // again within the same day.
        assertEquals("", text(activity, R.id.salescard_txt__validation_code));
        ((TextView) activity.findViewById(R.id.salescard_txt__TodayNow)).setText("01/01/2000  11:59:59 PM");
        // With the shown date set back to 2000, the next tick counts as a new day and fills in the
        // code again.
        assertTrue(until(() -> text(activity, R.id.salescard_txt__validation_code).matches("\\d{6}")));
    }

    @Test
    public void checksStopWhileThePausedCardWaitsAndTheClockWhenItIsDestroyed() {
        readyUser("EG");
        // Threads already alive are snapshotted so that only the card's own timers are counted.
        java.util.Set<Thread> before = timers();
        ActivityController<MainActivity> card = Robolectric.buildActivity(MainActivity.class).setup();
        card.pause().resume();
        // the clock and the resumed checks run; the paused checks have stopped
        assertTrue(until(() -> newTimers(before) == 2));
        // Destroying the card must end every timer it started, the clock included.
        card.pause().stop().destroy();
        assertTrue(until(() -> newTimers(before) == 0));
    }

    @Test
    public void cardShowsTheCurrentCountrysData() throws Exception {
        readyUser("EG");
        MainActivity activity = card();

        // No lock condition holds for the seeded user, so the card's own data is visible.
        assertFalse(shown(activity, R.id.salescard_ui__lock));
        assertEquals("Egypt", text(activity, R.id.salescard_txt__country_Name));
        assertEquals("Sara Adel", text(activity, R.id.salescard_txt__Name));
        assertEquals("12345678", text(activity, R.id.salescard_txt__number));
        // The stored expiry day(60) is in Common.dateFormat and is shown reformatted with
        // dateFormat_show.
        assertEquals(Common.dateFormat_show.format(Common.dateFormat.parse(day(60))), text(activity, R.id.salescard_txt__expiration_date));
        assertNotNull(((android.widget.ImageButton) activity.findViewById(R.id.salescard_img__country_flag)).getDrawable());
        // The drawer header repeats the name and shows the next activation date, day(3), in the
        // display format.
        android.view.View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Sara Adel", ((TextView) header.findViewById(R.id.navheader_txt__name)).getText().toString());
        assertEquals(Common.dateFormat_show.format(Common.dateFormat.parse(day(3))),
                ((TextView) header.findViewById(R.id.navheader_txt__next_activation)).getText().toString());
        // bronze and silver are held, gold is not
        assertFalse(shown(activity, R.id.salescard_ui__mem_bronze_block));
        // A held membership's promotional block is hidden; only the gold one, not held, stays
        // visible.
        assertFalse(shown(activity, R.id.salescard_ui__mem_silver_block));
        assertTrue(shown(activity, R.id.salescard_ui__mem_gold_block));
    }

    @Test
    public void lockShowsTheFirstConditionThatHoldsAndItsButtonOpensItsScreen() {
        readyUser("EG");
        new Data_App(app()).save_LeastVersion(5);
        // Both membership parts are saved already expired (day -2 and day -1) while LeastVersion 5
        // also demands an upgrade; the expiry message is the one expected.
        new Data_Membership(app()).save_Membership_Parts("EG", "1;" + day(-2) + ";0;0¶2;" + day(-1) + ";0;0");
        MainActivity activity = card();

        // an expired membership comes before a needed upgrade
        assertTrue(shown(activity, R.id.salescard_ui__lock));
        assertEquals("Membership expired", text(activity, R.id.salescard_lock_txt__title));
        assertEquals("Renew membership", text(activity, R.id.salescard_lock_btn_txt__goto));
        // While locked, the card's name field is left blank.
        assertEquals("", text(activity, R.id.salescard_txt__Name));
        activity.findViewById(R.id.salescard_lock_btn_txt__goto).performClick();
        // The goto button opens Membership with isContinue set, the same flag the launch hand-off
        // uses.
        Intent next = nextStarted();
        assertEquals(Membership.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isContinue", false));
    }

    @Test
    public void lockForAnUpgradeOpensTheAppPage() {
        readyUser("EG");
        // LeastVersion 5 alone triggers the upgrade lock, since the seeded membership is still
        // valid.
        new Data_App(app()).save_LeastVersion(5);
        MainActivity activity = card();

        assertEquals("Upgrade needed", text(activity, R.id.salescard_lock_txt__title));
        // The icon button acts like the text button, opening the app page as an ACTION_VIEW link.
        activity.findViewById(R.id.salescard_lock_btn_icon__goto).performClick();
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://localhost/en/App/", next.getDataString());
    }

    @Test
    public void lockForAnInstalledPreventedAppNamesItAndOpensItsPage() {
        readyUser("EG");
        new Data_App(app()).save_PreventedApps("3‡Card Cloner‡com.example.cloner‡localhost/en/Prevented/3/‡0");
        // The lock applies only when the package is actually installed.
        install("com.example.cloner");
        MainActivity activity = card();

        assertEquals("Card Cloner is installed", text(activity, R.id.salescard_lock_txt__title));
        assertEquals("Remove Card Cloner to use your card.", text(activity, R.id.salescard_lock_txt__description));
        activity.findViewById(R.id.salescard_lock_btn_txt__goto).performClick();
        assertEquals("http://localhost/en/Prevented/3/", nextStarted().getDataString());
    }

    @Test
    public void tabsOpenTheirScreens() {
        readyUser("EG");
        MainActivity activity = card();
        // Tabs and screens are paired by index, so the two arrays must stay in the same order.
        int[] tabs = {R.id.salescard_tab_stores, R.id.salescard_tab_memberships, R.id.salescard_tab_contactus};
        Class<?>[] screens = {Stores.class, Membership.class, ContactUs.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndShareOffersTheShareText() {
        readyUser("EG");
        MainActivity activity = card();
        android.view.Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The sales-card item opens SelectCountry, not the card itself; items and screens pair by
        // index.
        int[] items = {R.id.nav_sales_card, R.id.nav_activation, R.id.nav_membership, R.id.nav_personal_info,
                R.id.nav_collect_bonus, R.id.nav_stores, R.id.nav_deals, R.id.nav_contact_us};
        Class<?>[] screens = {SelectCountry.class, Activation.class, Membership.class, PersonalInfo.class,
                CollectBonus.class, Stores.class, Deals.class, ContactUs.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        // Share does not open a screen: it wraps an intent carrying the share text in a chooser.
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.txt_share_content), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        readyUser("EG");
        MainActivity activity = card();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // Twenty 50 ms steps give the close animation a second; computeScroll advances the
        // drawer's scroller on each step.
        for (int frame = 0; frame < 20; frame++) { // the frames that draw the drawer's closing
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closed the drawer and kept the card open; the second back then
        // leaves.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
