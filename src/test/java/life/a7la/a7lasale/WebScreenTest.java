package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 13: the web screens. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    @Test
    public void backStepsThroughTheWebViewsHistoryBeforeLeaving() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView web = login.findViewById(R.id.webcontent_wv__content);
        shadowOf(web).pushEntryToHistory("http://localhost/en/Login/");
        shadowOf(web).pushEntryToHistory("http://localhost/en/Login/Help/");

        login.onBackPressed();
        assertEquals("http://localhost/en/Login/", web.getOriginalUrl());
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
