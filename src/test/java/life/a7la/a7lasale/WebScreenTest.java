/*
 * Tests of the web screens against StandInServer, with the test acting as the browser. The
 * PostedWebView shadow records each address and body a screen posts to a web view, and Browser
 * fetches them, follows links and submits forms. reach() then tells the screen's web view client
 * which address the browser got to, as after a page load, and hand-overs to the next screen are
 * read with waitStarted. Every test but the back-button one starts with server(), which resets the
 * server, so sign-ins and tokens never carry from one test to the next.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

/** The web screens, with the server's stand-in; the test plays the browser's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class WebScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Browser; follow and
     * submit work from its current url and page.
     */
    private final Browser browser = new Browser();

    private static List<String[]> posts(Activity _Screen, int _Id) {
        // The list belongs to the shadow and keeps growing as the screen posts; in each entry,
        // element 0 is the address and element 1 the body.
        return ((PostedWebView) Shadow.extract(_Screen.findViewById(_Id))).posts;
    }

    /** Waits for the screen's next post to its web view, and has the browser load it. */
    private void loadPosted(Activity _Screen, int _Seen) throws Exception {
        List<String[]> posts = posts(_Screen, R.id.webcontent_wv__content);
        // _Seen is how many posts were handled already: 0 takes the first load, and 1 takes the
        // one after a refresh.
        assertTrue(until(() -> posts.size() > _Seen));
        browser.open(posts.get(_Seen)[0], posts.get(_Seen)[1]);
        // Redirects are followed, so the status and url are those of the page finally reached.
        assertEquals(200, browser.status);
    }

    /** The browser tells the web view the address it reached, as it does when a page has loaded. */
    private static void reach(Activity _Screen, String _Url) {
        WebView web = _Screen.findViewById(R.id.webcontent_wv__content);
        web.loadUrl(_Url);
        // The test calls onPageFinished itself, so the screen reacts to _Url as it would after a
        // real page load.
        shadowOf(web).getWebViewClient().onPageFinished(web, _Url);
    }

    @Test
    public void openingPostsTheAuthAddressWithATokenFromTheServer() throws Exception {
        server();
        Login login = open(Login.class, new Intent(app(), Login.class));
        assertEquals("Sign in", text(login, R.id.webcontent_lbl__title));
        loadPosted(login, 0);
        assertTrue(shown(login, R.id.webcontent_ui__loading));

        String[] post = posts(login, R.id.webcontent_wv__content).get(0);
        // The retURL is percent-encoded with Uri.encode, and the body carries this device's
        // serial.
        assertEquals("https://localhost/Control/auth-Device/?retURL=" + Uri.encode("https://localhost/en/Login/"), post[0]);
        assertTrue(post[1].contains("&DvcSerial=" + Common.Device_ID(app())));
        // auth-Device accepts the token and redirects to retURL, so the browser ends on the Login
        // page with its sign-in form.
        assertEquals("https://localhost/en/Login/", browser.url);
        assertTrue(browser.page.contains("<form"));
        // The loading overlay has a web view of its own, which posts the loading ad page.
        assertEquals("https://localhost/Embed/loading-AD/", posts(login, R.id.loading_wv__ad).get(0)[0]);
        // the device's address, as one of its network interfaces has it
        String ip = Common.getLocalIpAddress();
        // A null address also passes, since the device may have no suitable interface.
        assertTrue(ip == null || NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);

        // Stores goes direct, with no token
        readyUser("EG");
        // The server shows the Stores page without a sign-in, and the screen posts its address
        // with DevT=11 directly rather than through auth-Device.
        Stores stores = open(Stores.class, new Intent(app(), Stores.class));
        assertEquals("Stores", text(stores, R.id.webcontent_lbl__title));
        assertTrue(until(() -> posts(stores, R.id.webcontent_wv__content).size() > 0));
        assertEquals("https://localhost/en/Stores/?DevT=11", posts(stores, R.id.webcontent_wv__content).get(0)[0]);
    }

    @Test
    public void signingInLeadsThroughEveryStepToTheCard() throws Exception {
        server();
        Activity screen = open(Login.class, new Intent(app(), Login.class).putExtra("isContinue", true));
        loadPosted(screen, 0);
        // A wrong password shows the form again with an error, and the device stays unbound.
        browser.submit("user", "Sara Adel", "password", "wrong");
        assertTrue(browser.page.contains("Wrong name or password"));
        browser.submit("user", "Sara Adel", "password", "sesame");
        // The right password redirects to Login/next/, and reaching that address is what makes the
        // screen ask the server for the device's user.
        reach(screen, browser.url);

        // signed in: the app asks the server who it is, then hands over to the first step still needed
        Intent next = waitStarted();
        // The ID and account number are the seeded user's, as Device-User-Get answers them.
        assertEquals(7, new Data_User(app()).ID());
        assertEquals(12345678, new Data_User(app()).AccountID());
        assertTrue(screen.isFinishing());
        assertEquals(Membership.class.getName(), next.getComponent().getClassName());

        // memberships are paid: the test gives one, the page's refresh syncs it
        standin.StandInServer.grantMembership(7, "EG", 2, day(90));
        screen = open(next);
        loadPosted(screen, 0);
        reach(screen, browser.follow("Refresh").url);
        loadPosted(screen, 1);
        assertEquals("EG", new Data_User(app()).CurrMemCntry());
        // The tier-2 expiry for EG is the date granted above, 90 days ahead.
        assertEquals(day(90), new Data_Membership(app()).Membership_Part_ExprOn("EG", "2"));
        reach(screen, browser.follow("Continue").url);
        next = waitStarted();
        assertEquals(PersonalInfo.class.getName(), next.getComponent().getClassName());

        screen = open(next);
        loadPosted(screen, 0);
        // This post renames the user on the server and marks the info complete, which the next
        // sync reports with a leading 1.
        browser.submit("name", "Sara A. Adel");
        // the sync shows the info complete: the app moves on at once
        reach(screen, browser.follow("Refresh").url);
        next = waitStarted();
        assertEquals("Sara A. Adel", new Data_User(app()).Name());
        assertEquals(CollectBonus.class.getName(), next.getComponent().getClassName());

        screen = open(next);
        loadPosted(screen, 0);
        reach(screen, browser.follow("Continue").url);
        next = waitStarted();
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());

        // the activation sync hands the scanned store codes over to the server, as they were scanned
        new Data_User(app()).add_ScanedStoresCodes_forUse("1234");
        // The server's form parsing turns an unencoded + into a space, so 12+34 arriving unchanged
        // shows that the app encoded the codes.
        new Data_User(app()).add_ScanedStoresCodes_forUse("12+34");
        screen = open(next);
        loadPosted(screen, 0);
        reach(screen, browser.follow("Refresh").url);
        loadPosted(screen, 1);
        assertEquals("", new Data_User(app()).ScanedStoresCodes_forUse());
        // Each code reaches the server after today's date and a semicolon, the codes are joined by
        // x, and they keep the order in which they were added.
        assertEquals("forUse:7:" + day(0) + ";1234x" + day(0) + ";12+34", standin.StandInServer.scannedCodes().get(0));
        reach(screen, browser.follow("Activate").url);
        final Activity activation = screen;
        assertTrue(until(() -> !shown(activation, R.id.webcontent_ui__loading)));
        assertTrue(new Data_App(app()).Initialized());
        // Only the first 11 characters are compared, the length of a dd MMM yyyy date, so any time
        // after the date is ignored; the activation runs to tomorrow.
        assertEquals(Common.dateFormat.format(Common.Date_addDays(Common.Today_On(), 1)),
                new Data_User(app()).ActivationExprOn().substring(0, 11));
        reach(screen, browser.follow("Continue").url);
        next = waitStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity card = (MainActivity) open(next);
        assertTrue(until(() -> !shown(card, R.id.salescard_ui__loading)));
        assertFalse(shown(card, R.id.salescard_ui__lock));
        assertEquals("Sara A. Adel", text(card, R.id.salescard_txt__Name));
    }

    @Test
    public void checkValidWipesTheDataOfAUserTheServerDoesNotKnowOnThisDevice() throws Exception {
        server();
        readyUser("EG");
        signIn();
        Membership screen = open(Membership.class, new Intent(app(), Membership.class));
        loadPosted(screen, 0);
        String checkValid = "https://localhost/en/Membership/checkvalid/?retURL=" + Uri.encode("https://localhost/en/Membership/");

        // still signed in on this device: the page is loaded again
        reach(screen, checkValid);
        loadPosted(screen, 1);
        assertEquals("https://localhost/en/Membership/", browser.url);
        assertEquals(7, new Data_User(app()).ID());

        // reset() drops the device's tie to its user along with all tokens, so Check-Valid now
        // answers -1.
        standin.StandInServer.reset(); // the server no longer knows this device
        reach(screen, checkValid);
        Intent next = waitStarted();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(0, new Data_User(app()).ID());
        assertEquals(0, new Data_Membership(app()).Countries_arr().length);
        assertFalse(new Data_App(app()).Initialized());
    }

    @Test
    public void noInternetShowsTheOverlayAndItsButtonsRetry() throws Exception {
        server();
        // The host goes offline before the screen opens, so its first load already finds no
        // network.
        online(false);
        Login login = open(Login.class, new Intent(app(), Login.class));
        assertTrue(until(() -> shown(login, R.id.webcontent_ui__nointernet)));
        assertFalse(shown(login, R.id.webcontent_ui__loading));

        // nothing loaded yet: the load starts again
        online(true);
        // With nothing loaded yet, the retry starts the first load over.
        login.findViewById(R.id.nointernet_btn__txt).performClick();
        assertFalse(shown(login, R.id.webcontent_ui__nointernet));
        loadPosted(login, 0);
        assertEquals("https://localhost/en/Login/", browser.url);

        // a page loaded: it is reloaded
        WebView web = login.findViewById(R.id.webcontent_wv__content);
        // Giving the web view a url is what makes the retry a reload rather than a new load.
        web.loadUrl(browser.url);
        login.findViewById(R.id.nointernet_btn__icon).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // a connection checker watches until it is cancelled
        java.util.Set<Thread> before = timers();
        task_CheckInternetConn checker = new task_CheckInternetConn(login, login.findViewById(R.id.webcontent_ui__loading),
                login.findViewById(R.id.webcontent_ui__nointernet), login.task_CheckSyncWithWV_1.task_MainLoad_1);
        checker.execute(login);
        // Its watching runs on exactly one java.util.Timer, and cancel(false) must end that
        // thread, which until waits for.
        assertTrue(until(() -> newTimers(before) == 1));
        checker.cancel(false);
        assertTrue(until(() -> newTimers(before) == 0));
    }

    @Test
    public void backStepsThroughTheWebViewsHistoryBeforeLeaving() {
        // No server is started, because only the web view's history is used.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView web = login.findViewById(R.id.webcontent_wv__content);
        shadowOf(web).pushEntryToHistory("http://localhost/en/Login/");
        shadowOf(web).pushEntryToHistory("http://localhost/en/Login/Help/");

        // With history left, back goes to the previous page and the screen stays open; with no
        // history left, back finishes it.
        login.onBackPressed();
        assertEquals("http://localhost/en/Login/", web.getOriginalUrl());
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
