/*
 * Replaces WebView.postUrl for Robolectric so a test can later inspect each URL and body the app
 * posted, in order, through the posts list.
 */
package life.a7la.a7lasale;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The host's web view records what the app posts to it (Robolectric's records only loadUrl). */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {
    final List<String[]> posts = new ArrayList<>();

    @Implementation
    protected void postUrl(String _Url, byte[] _PostData) {
        // Writers lock the list, so a reader that also locks on posts sees each pair complete.
        synchronized (posts) {
            // Each entry is {url, body decoded as UTF-8}, with null in the second slot when no
            // data was posted.
            posts.add(new String[]{_Url, _PostData == null ? null : new String(_PostData, StandardCharsets.UTF_8)});
        }
    }
}
