/*
 * Drives a web screen's pages over HTTP by hand, the way a browser would. open() loads a URL,
 * optionally posting a body, and loops over 302 redirects itself so each hop's cookie is kept;
 * follow() and submit() parse the last loaded page for a link or a form and call open() on its
 * target. The fields hold state shared across calls: the final URL, page text, status and one
 * session cookie, so calls must run in sequence on one instance.
 */
package life.a7la.a7lasale;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the browser's part for a web screen: loads pages from the stand-in server, keeps its cookie, follows redirects. */
final class Browser {
    /**
     * url is the address finally loaded after redirects; cookie starts empty and keeps only the
     * name=value of the latest Set-Cookie, resent on every request.
     */
    String url, page, cookie = "";
    int status;

    /** Loads a page, posting the body when there is one, and follows redirects as a browser does. */
    Browser open(String _Url, String _Body) throws IOException {
        url = _Url;
        while (true) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled in the loop instead, so a cookie set by a 302 response is
            // captured and sent on the next hop.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            if (_Body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(_Body.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = conn.getResponseCode();
            String set = conn.getHeaderField("Set-Cookie");
            // Splitting on ';' drops attributes such as Path, keeping just the pair a Cookie
            // header expects.
            if (set != null) cookie = set.split(";")[0];
            if (status != 302) {
                // For status 400 and above HttpURLConnection throws from getInputStream, so the
                // error stream supplies the page text instead.
                page = new String((status < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
                return this;
            }
            // The next pass requests the Location target; clearing the body turns a redirected
            // POST into a GET, as browsers do for 302.
            url = conn.getHeaderField("Location");
            _Body = null;
        }
    }

    /** Follows the link with that text. */
    Browser follow(String _Text) throws IOException {
        // Only an anchor written exactly as <a href="...">text</a> matches, and the first one
        // found is followed.
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + _Text + "</a>").matcher(page);
        if (!m.find()) throw new AssertionError("no link " + _Text + " in " + page);
        return open(m.group(1), null);
    }

    /** Fills the page's form and submits it. */
    Browser submit(String... _NamesAndValues) throws IOException {
        Matcher m = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(page);
        if (!m.find()) throw new AssertionError("no form in " + page);
        StringBuilder body = new StringBuilder();
        // Arguments alternate name, value; an even count is expected. Only values are URL-encoded:
        // submit("q", "a b") posts "q=a+b".
        for (int i = 0; i < _NamesAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(_NamesAndValues[i]).append('=')
                    .append(URLEncoder.encode(_NamesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return open(m.group(1), body.toString());
    }
}
