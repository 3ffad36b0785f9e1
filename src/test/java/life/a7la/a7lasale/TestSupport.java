/*
 * Helpers for the Robolectric tests. They seed the app's stored state, start StandInServer and set
 * the host's Wi-Fi. They also run the main looper and AsyncTask's serial executor, so that
 * asynchronous work finishes before a test asserts. A test usually calls server() first, which
 * also turns the network on, then readyUser or signIn, then opens screens with open or card and
 * waits with until or waitStarted. All state here is static and outlives a single test: the
 * content handler factory is set once per JVM, and the server keeps its state until the next
 * server() resets it.
 */
package life.a7la.a7lasale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's state set through its own Data_* classes, and the host's part. */
final class TestSupport {
    /**
     * URLConnection.setContentHandlerFactory may be set only once per JVM and throws an Error on a
     * second call, so this flag stops later server() calls from setting it again.
     */
    private static boolean hostContent;
    private TestSupport() {
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A date some days from today, in Common.dateFormat. */
    static String day(int _Days) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so day(3) near the end of a month falls in
        // the next month; day(0) is today and negative values go back.
        cal.add(Calendar.DATE, _Days);
        return Common.dateFormat.format(cal.getTime());
    }

    /** A signed-in, initialised user with valid memberships in the given countries (the first one current). */
    static void readyUser(String... _Countries) {
        Data_User user = new Data_User(app());
        user.save_ID(7);
        user.save_AccountID(12345678);
        user.save_NeedLogin(false);
        user.save_Name("Sara Adel");
        user.save_NeedUpdateInfo(false);
        user.save_NeedCollectBonus(false);
        user.save_ActivationExprOn(day(3));
        user.save_TrackOnAt(Common.datetimeFormat.format(new Date()));
        String str_Records = "";
        for (String str_Country : _Countries) {
            // One record per country and tier, with tier 1 expiring in 30 days and tier 2 in 60.
            // The ¶ is put only between records, so for EG and SA the string holds four records
            // with no leading separator.
            str_Records += (str_Records.isEmpty() ? "" : "¶") + str_Country + ";1;" + day(30) + "¶" + str_Country + ";2;" + day(60);
        }
        try {
            // f_Sync gets a timestamp, the Ÿ separator and the records; a ParseException means one
            // of their dates did not parse, and it fails the test.
            new Data_Membership(app()).f_Sync(Common.datetimeFormat.format(new Date()) + "Ÿ" + str_Records);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
        // Needs at least one country: with none, this index throws after the user fields above are
        // already saved.
        user.save_CurrMemCntry(_Countries[0]);
        new Data_App(app()).save_Initialized(true);
    }

    /** The server's stand-in, started once in this JVM and back to its seeded state. */
    static void server() {
        try {
            if (!hostContent) {
                // as on Android, URLConnection.getContent() hands back an image's stream (the JVM would decode it)
                java.net.URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new java.net.ContentHandler() {
                    @Override
                    public Object getContent(java.net.URLConnection _Connection) throws java.io.IOException {
                        return _Connection.getInputStream();
                    }
                } : null);
                hostContent = true;
            }
            // start() returns at once when the server already runs, so reset() is what brings each
            // test back to the seeded state.
            standin.StandInServer.start();
            standin.StandInServer.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The host is left online, so a test that wants no network calls online(false) after this.
        online(true);
    }

    /** Signs this device in on the server as the seeded user 7, as the Login page does. */
    static void signIn() {
        try {
            // The device token goes to the auth address as the form body, and the server answers
            // with a Token cookie and a redirect to the Login page. The form posted there ties
            // this device to the seeded user whose name and password match, and Check-Valid and
            // the syncs look up that tie.
            new Browser().open(Common.config_URL_authDevice(app()) + "?retURL=" + Common.config_URL_login(app()),
                    "Token=" + Common.Token_Device_SetGet(app())).submit("user", "Sara Adel", "password", "sesame");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's background tasks (AsyncTask's serial executor) to finish what they started. */
    static void drainBackground() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs one task at a time in the order given, so this no-op runs only
        // after every task queued before it. Tasks queued later are not awaited, and the wait has
        // no time limit.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's network: Wi-Fi connected or nothing. */
    static void online(boolean _Connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                _Connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                _Connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With no connection the active network is null, which is what getActiveNetworkInfo gives
        // on an offline device.
        shadowOf(cm).setActiveNetworkInfo(_Connected ? wifi : null);
    }

    /** Runs the main looper until the condition holds (the app's timers and tasks post to it from other threads). */
    static boolean until(BooleanSupplier _Condition) {
        // Gives up after 10 seconds and returns false instead of throwing, so callers wrap it in
        // assertTrue or check the result.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever other threads posted, so a condition that already holds
            // returns after a single pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (_Condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's timers run for a while, handling what they post. */
    static void pause(long _Millis) {
        long end = System.currentTimeMillis() + _Millis;
        // Because until stops after 10 seconds, a pause asked for longer than that lasts only
        // about 10 seconds.
        until(() -> System.currentTimeMillis() >= end);
    }

    /** The live java.util.Timer threads. */
    static java.util.Set<Thread> timers() {
        java.util.Set<Thread> found = new java.util.HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its unnamed threads Timer- and a number, so a Timer given its
            // own name is not counted.
            if (thread.getName().startsWith("Timer-")) found.add(thread);
        }
        return found;
    }

    /** How many timer threads run that were not among those given. */
    static int newTimers(java.util.Set<Thread> _Before) {
        java.util.Set<Thread> found = timers();
        // Timers that ended since _Before was taken are simply absent, so the count covers only
        // new ones still alive.
        found.removeAll(_Before);
        return found.size();
    }

    /** Installs an app on the host. */
    static void install(String _Package) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = _Package;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Opens a screen with an intent, as the system does. */
    static <T extends Activity> T open(Class<T> _Screen, Intent _Intent) {
        // setup() takes the screen through create, start, resume and visible, so its views exist
        // on return.
        return org.robolectric.Robolectric.buildActivity(_Screen, _Intent).setup().get();
    }

    /** Opens the screen an intent names. */
    static Activity open(Intent _Intent) throws ClassNotFoundException {
        // The intent must name its component; an implicit intent has none, and this line then
        // throws.
        return open(Class.forName(_Intent.getComponent().getClassName()).asSubclass(Activity.class), _Intent);
    }

    /** Opens the card and lets its first check pass run. */
    static MainActivity card() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built with no intent; the test fails here if the loading view is still shown after 10
        // seconds.
        if (!until(() -> !shown(activity, R.id.salescard_ui__loading))) throw new AssertionError("the card stays loading");
        return activity;
    }

    /** The next screen the app started, from any of its contexts. */
    static Intent nextStarted() {
        // Each call takes the intent off the queue, so a started screen is returned once and the
        // next call gives the following one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent waitStarted() {
        // A one-element array is used because the lambda cannot assign a local; null comes back
        // when nothing started within 10 seconds.
        final Intent[] found = new Intent[1];
        until(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    static String text(Activity _Activity, int _Id) {
        return String.valueOf(((android.widget.TextView) _Activity.findViewById(_Id)).getText());
    }

    static boolean shown(Activity _Activity, int _Id) {
        // Only the view's own visibility counts, so a visible view inside a gone parent is
        // reported as shown.
        return _Activity.findViewById(_Id).getVisibility() == View.VISIBLE;
    }
}
