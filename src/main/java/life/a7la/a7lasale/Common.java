/*
 * Collects static helpers shared across the app's screens: date parsing and formatting, network
 * checks, and plain HTTP GET and POST calls that return the server's text. It also requests tokens
 * tied to a saved device ID, classifies web URLs, builds each screen's site URL, posts system
 * notifications, and sends the user to whichever screen Checks says must come next. The only
 * shared state is the static formatters, the vibration pattern and the notification sound. User
 * and app data are read fresh from Data_User and Data_App on each call, so results follow what
 * those stores hold at that moment.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class Common {


    /**
     * Stored form of plain dates using English month names; Today_On, On_Passed and the menu
     * header parse text with it, so strings given to them must follow this exact pattern.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
    /**
     * Full timestamp form read by the string overloads of OnAt_Passed; On_Passed builds such a
     * string by appending a zero time of day to a date written in dateFormat.
     */
    public static SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH);

    /**
     * Display-only forms; the menu header converts a stored dateFormat value into dateFormat_show
     * before showing it.
     */
    public static SimpleDateFormat datetimeFormat_show = new SimpleDateFormat("dd/MM/yyyy  hh:mm:ss a", Locale.ENGLISH);
    public static SimpleDateFormat dateFormat_show = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Uses US conventions, so grouping uses commas and decimals use a dot whatever the device
     * locale is.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance(new Locale("en", "US"));

    public static int config_WebLoadingDelay = 2000;

    Common() {

    }

    /**
     * Turns a single digit character into its numeric value, e.g. '7' becomes 7.0; a non-numeric
     * character makes the parse throw NumberFormatException.
     */
    public static double charToDouble(char _Val) {
        return Double.parseDouble(String.valueOf(_Val));
    }

    /**
     * Same digit conversion returning an int, e.g. '4' becomes 4; a non-digit character throws
     * NumberFormatException.
     */
    public static int charToInt(char _Val) {
        return Integer.valueOf(String.valueOf(_Val));
    }

    /**
     * True only when the system reports an active network and that network is connected;
     * checkConnection uses this as its first gate.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Accepts the connection only when there is an active network and either Wi-Fi is connected or
     * the phone's mobile data state is connected; an active network of any other kind leaves the
     * result false.
     */
    public static boolean checkConnection(Context c) {
        boolean bool_Ret = false;

        try {

            if (isNetworkAvailable(c)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                TelephonyManager ref_TelephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

                if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() == true) {
                    bool_Ret = true;
                }

                // The mobile data test runs only when Wi-Fi has not already settled the answer.
                if (!bool_Ret && ref_TelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                    bool_Ret = true;
                }


            }

            return bool_Ret;

        } catch (Exception ex) {
            return true;
        }

    }

    /**
     * Accepts "true" in any letter case or "1", ignoring surrounding spaces; every other value,
     * including "yes" or an empty string, gives false. The argument must not be null because trim
     * is called on it.
     */
    public static boolean StringToBool(String _Val) {
        return _Val.trim().equalsIgnoreCase("true") || _Val.trim().equalsIgnoreCase("1");
    }

    /**
     * Counterpart of StringToBool for storage: true gives 1, false gives 0.
     */
    public static int BoolToInt(boolean _Val) {
        return (_Val) ? 1 : 0;
    }

    /**
     * Replaces every zero element with 11 in place. The array passed in is the one changed and
     * returned, so the caller's array changes too. Example: {0, 4, 0} becomes {11, 4, 11}; an
     * empty array comes back unchanged.
     */
    public static int[] arr_int_0to11(int[] _Val) {
        int[] arr_Ret = _Val;
        for (int i = 0; i < arr_Ret.length; i++) {
            if (arr_Ret[i] == 0) {
                arr_Ret[i] = 11;
            }
        }

        return arr_Ret;
    }

    /**
     * Same rule for doubles. Only an exact zero is replaced, and -0.0 counts because == treats it
     * as equal to 0.0, so 0.001 stays as it is.
     */
    public static double[] arr_double_0to11(double[] _Val) {
        double[] arr_Ret = _Val;
        for (int i = 0; i < arr_Ret.length; i++) {
            if (arr_Ret[i] == 0) {
                arr_Ret[i] = 11;
            }
        }

        return arr_Ret;
    }


    /**
     * Walks every network interface in system order and returns the text form of the first IPv4
     * address that is not loopback. IPv6 addresses are passed over. Returns null when nothing
     * matches or the interface list cannot be read.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }


    /**
     * Downloads and decodes an image on the calling thread. Returns null on any I/O failure, and
     * also null when the bytes are not an image the decoder understands.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives a stable per-install ID. The first call picks the secure ANDROID_ID, else
     * Build.SERIAL, else a random UUID, and saves it in Data_App; every later call returns the
     * saved value, so the ID stays fixed even if those sources change. Example: with ANDROID_ID
     * and SERIAL both empty, a UUID is generated once and reused afterwards.
     */
    public static String Device_ID(Context _context) {
        Data_App ref_Data_App = new Data_App(_context);

        // A blank stored value, not only a missing one, causes a new ID to be picked.
        if (ref_Data_App.DeviceID().trim().isEmpty()) {
            String str_DevSerial;
            str_DevSerial = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (str_DevSerial == null || str_DevSerial.trim().isEmpty()) {
                str_DevSerial = Build.SERIAL;
                if (str_DevSerial == null || str_DevSerial.trim().isEmpty()) {
                    str_DevSerial = UUID.randomUUID().toString();
                }
            }
            // Saving before the final read means the returned value always comes from Data_App,
            // the same place later calls read from.
            ref_Data_App.save_DeviceID(str_DevSerial);
        }

        return ref_Data_App.DeviceID();
    }

    static public WebChromeClient getChromeClient(Context _context)  {

        ProgressDialog progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        return new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

        };
    }


    /**
     * Asks the package manager for the package's info; a NameNotFoundException means the package
     * is absent and gives false.
     */
    public static boolean isPackageInstalled(Context c, String packagename) {
        PackageManager pm = c.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Requests a user token only for a signed-in user (ID above zero); otherwise it returns null
     * without any network call. The token is the first line of the POST reply, and a blank reply
     * becomes null so callers test a single null case. An IOException from the request passes to
     * the caller.
     */
    public static String Token_User_SetGet(Context _context) throws IOException {
        String str_Token;

        Data_User data_User = new Data_User(_context);

        if (data_User.ID() <= 0) {
            str_Token = null;
        } else {


            // Fixed numeric codes go in the form body together with the user ID and the org ID
            // from resources; the body is sent as built, without URL encoding.
            str_Token = Common.ReadHttpConnection_POST(
                    "https://" + _context.getString(R.string.url_a7laLife_website) + "/ajax/User/Token-2/",
                    "UsrID=" + String.valueOf(data_User.ID()) + "&UsrType=" + String.valueOf(1) + "&DvcType=" + String.valueOf(11)
                            + "&Type=" + String.valueOf(13) + "&OrgID=" + _context.getString(R.string.org_ID));
            if (str_Token != null && str_Token.trim().isEmpty()) {
                str_Token = null;
            }
        }


        return str_Token;
    }

    /**
     * Requests a device token, using the saved Device_ID as the serial. Unlike the user token, it
     * is requested whether or not anyone is signed in. A null or blank first line yields null.
     */
    public static String Token_Device_SetGet(Context _context) throws IOException {

        String str_Token;

        str_Token = Common.ReadHttpConnection_POST(
                "https://" + _context.getString(R.string.url_a7laLife_website) + "/ajax/Device/Token-Serial/",
                "DvcSerial=" + Device_ID(_context) + "&UsrType=" + String.valueOf(1) + "&DvcType=" + String.valueOf(11)
                        + "&Type=" + String.valueOf(1) + "&OrgID=" + _context.getString(R.string.org_ID));
        if (str_Token != null) {
            if (str_Token.trim().isEmpty()) {
                str_Token = null;
            }
        }


        return str_Token;
    }

    /**
     * Returns everything after the first "retURL=", skipping the 7 characters of the marker, still
     * encoded. For example "a/b?retURL=x%2Fy&z=1" gives "x%2Fy&z=1", later parameters included.
     * Null or no marker gives an empty string.
     */
    public static String URL_Get_retURL(String _URL) {
        return (_URL == null || _URL.indexOf("retURL=") < 0) ? "" : _URL.substring(_URL.indexOf("retURL=") + 7);
    }

    /**
     * Decodes percent escapes and '+' as UTF-8, e.g. "a%20b+c" becomes "a b c". Null gives an
     * empty string. The catch also gives an empty string, though every Java platform is required
     * to support UTF-8.
     */
    public static String URL_Decode(String _URL) {
        String str_RET;
        try {
            str_RET = (_URL == null) ? "" : URLDecoder.decode(_URL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str_RET = "";
        }

        return str_RET;
    }

    /**
     * The URL_is*Request tests lower-case the URL and look for a path segment or a query flag set
     * to 1, e.g. "/checkValid/" or "&checkvalid=1". A match must start past the first character,
     * which any full URL satisfies because its scheme comes first. Null gives false.
     */
    public static boolean URL_isCheckValidRequest(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/checkvalid/") > 0 || _URL.toLowerCase().indexOf("?checkvalid=1") > 0 || _URL.toLowerCase().indexOf("&checkvalid=1") > 0));
    }

    /**
     * Same pattern with "sync" as the marker.
     */
    public static boolean URL_isSyncRequest(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/sync/") > 0 || _URL.toLowerCase().indexOf("?sync=1") > 0 || _URL.toLowerCase().indexOf("&sync=1") > 0));
    }

    /**
     * Same pattern with "auth"; "/auth/" does not match "/auth-user/", which URL_isAuthResponse
     * tests for instead.
     */
    public static boolean URL_isAuthRequest(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/auth/") > 0 || _URL.toLowerCase().indexOf("?auth=1") > 0 || _URL.toLowerCase().indexOf("&auth=1") > 0));
    }

    /**
     * Matches the paths built by config_URL_authUser and config_URL_authDevice; because the URL is
     * lower-cased first, "/Control/auth-User/" is found.
     */
    public static boolean URL_isAuthResponse(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/auth-user/") > 0 || _URL.toLowerCase().indexOf("/auth-device/") > 0));
    }

    /**
     * Same pattern with "next" as the marker.
     */
    public static boolean URL_isContinueRequest(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/next/") > 0 || _URL.toLowerCase().indexOf("?next=1") > 0 || _URL.toLowerCase().indexOf("&next=1") > 0));
    }

    /**
     * Same pattern with "done" as the marker.
     */
    public static boolean URL_isDoneRequest(String _URL) {
        return (_URL != null && (_URL.toLowerCase().indexOf("/done/") > 0 || _URL.toLowerCase().indexOf("?done=1") > 0 || _URL.toLowerCase().indexOf("&done=1") > 0));
    }

    public static boolean URL_isPopUp(String _URL, Context _Context) {
        boolean bool_isPopUp = false;
        if (_URL != null) {
            if (_URL.toLowerCase().indexOf("/pop/") > 0 || _URL.toLowerCase().indexOf("/mpop/") > 0 || _URL.toLowerCase().indexOf("?pop=1") > 0 || _URL.toLowerCase().indexOf("?mpop=1") > 0 || _URL.toLowerCase().indexOf("&pop=1") > 0 || _URL.toLowerCase().indexOf("&mpop=1") > 0) {
                bool_isPopUp = true;
            } else {
                if (
                        _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laSale_website)) < 0
                                && _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laSale_website).replace("www.", "")) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laSale_website)) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laSale_website).replace("www.", "")) < 0
                                && _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laLife_website)) < 0
                                && _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laLife_website).replace("www.", "")) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laLife_website)) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laLife_website).replace("www.", "")) < 0
                                && _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laDeals_website)) < 0
                                && _URL.toLowerCase().indexOf("http://" + _Context.getString(R.string.url_a7laDeals_website).replace("www.", "")) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laDeals_website)) < 0
                                && _URL.toLowerCase().indexOf("https://" + _Context.getString(R.string.url_a7laDeals_website).replace("www.", "")) < 0
                        )
                    bool_isPopUp = true;

            }

        }
        return bool_isPopUp;
    }

    /**
     * True when a common image extension appears anywhere after the first character, so
     * "pic.jpg?size=2" counts. This is a substring search, not a check of the final extension.
     */
    public static boolean URL_isIMG(String _URL, Context _Context) {
        return (_URL != null &&
                ((_URL.toLowerCase().indexOf(".png") > 0) ||
                        (_URL.toLowerCase().indexOf(".jpg") > 0) ||
                        (_URL.toLowerCase().indexOf(".jpeg") > 0) ||
                        (_URL.toLowerCase().indexOf(".gif") > 0))
        );
    }


    /**
     * Replaces every "/Lang/" segment, matched case-sensitively, with the current language
     * shortcut from resources; the URL must not be null.
     */
    public static String URL_replaceLang(Context _Context, String _URL) {
        return _URL.replace("/Lang/", "/" + _Context.getString(R.string.lang_Shortcut) + "/");
    }


    /**
     * Returns midnight today in the default time zone: formatting now with dateFormat and parsing
     * it back drops the time of day.
     */
    public static Date Today_On() throws ParseException {
        return dateFormat.parse(dateFormat.format(new Date()));
    }

    /**
     * Adds days, which may be negative, then applies the weekend rule below. Example: a Friday
     * plus one day lands on Saturday and moves two days to Monday; a Wednesday minus three days
     * lands on Sunday and moves forward to Monday.
     */
    public static Date Date_addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);

        // A result falling on a weekend is moved on to the following Monday
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            cal.add(Calendar.DATE, 2);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DATE, 1);
        }

        return cal.getTime();
    }

    /**
     * Looks up a string resource by its name at run time; an unknown name gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public static String getStringResourceByName(Context _Context, String aString) {
        String packageName = _Context.getPackageName();
        int resId = _Context.getResources().getIdentifier(aString, "string", packageName);
        return _Context.getString(resId);
    }

    /**
     * Drawable counterpart of getStringResourceByName, loaded without a theme.
     */
    public static Drawable getDrawableResourceByName(Context _Context, String aString) {
        String packageName = _Context.getPackageName();
        int resId = _Context.getResources().getIdentifier(aString, "drawable", packageName);
        return ResourcesCompat.getDrawable(_Context.getResources(), resId, null);
    }


    /**
     * Fills the navigation drawer header. The context must be an Activity whose layout has
     * R.id.nav_view with a header view. A signed-in user sees the name, the user image only when
     * the name is not blank, and the activation expiry converted from dateFormat text to
     * dateFormat_show. Otherwise all three are hidden. An expiry that does not parse throws
     * ParseException.
     */
    public static void f_SetMenuHeaderData(Context _Context) throws ParseException {
        Activity activity = (Activity) _Context;

        Data_User ref_Data_User = new Data_User(_Context);

        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        View headerLayout = navigationView.getHeaderView(0);
        if (ref_Data_User.ID() > 0) {
            ((ImageView) headerLayout.findViewById(R.id.navheader_img__user)).setVisibility((ref_Data_User.Name().trim().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            ((TextView) headerLayout.findViewById(R.id.navheader_txt__name)).setVisibility(View.VISIBLE);
            ((TextView) headerLayout.findViewById(R.id.navheader_txt__name)).setText(ref_Data_User.Name());

            ((TextView) headerLayout.findViewById(R.id.navheader_txt__next_activation)).setVisibility(View.VISIBLE);
            ((TextView) headerLayout.findViewById(R.id.navheader_txt__next_activation)).setText(dateFormat_show.format(dateFormat.parse(ref_Data_User.ActivationExprOn())));
        } else {
            ((ImageView) headerLayout.findViewById(R.id.navheader_img__user)).setVisibility(View.INVISIBLE);
            ((TextView) headerLayout.findViewById(R.id.navheader_txt__name)).setVisibility(View.INVISIBLE);
            ((TextView) headerLayout.findViewById(R.id.navheader_txt__next_activation)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the no-internet overlay; a null layout is ignored. Hiding uses INVISIBLE, so
     * the view keeps its place in the layout.
     */
    public static void f_NoInternet_ShowHide(RelativeLayout _RL_noInternet, boolean _visible) {
        if (_RL_noInternet != null)
            if (_visible) {
                _RL_noInternet.setVisibility(View.VISIBLE);
            } else {
                _RL_noInternet.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * Same show-or-hide rule for the loading overlay.
     */
    public static void f_Lodaing_ShowHide(RelativeLayout _RL_Loading, boolean _visible) {
        if (_RL_Loading != null)
            if (_visible) {
                _RL_Loading.setVisibility(View.VISIBLE);
            } else {
                _RL_Loading.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * True once the current time is strictly later than the given instant; the same millisecond
     * gives false.
     */
    public static boolean OnAt_Passed(Date _Date) throws ParseException {
        Date curr_Date = new Date();
        double difference = curr_Date.getTime() - _Date.getTime();
        return (difference > 0);
    }

    /**
     * Parses the text with datetimeFormat first, so a string in any other pattern throws
     * ParseException.
     */
    public static boolean OnAt_Passed(String _Date) throws ParseException {
        return OnAt_Passed(datetimeFormat.parse(_Date));
    }

    /**
     * Moves the moment earlier by the given hours before comparing, so it reports "passed" that
     * many hours ahead. For a moment of 06:00:00 PM and 3 hours, it returns true from 03:00:00 PM
     * on. The hour product is computed in int arithmetic.
     */
    public static boolean OnAt_Passed(String _Date, int _preHours) throws ParseException {
        Date date_preDate = new Date();
        date_preDate.setTime(datetimeFormat.parse(_Date).getTime() - (_preHours * 60 * 60 * 1000));

        return OnAt_Passed(date_preDate);
    }

    /**
     * Date-only variant: the day parsed from dateFormat text starts at midnight, so it counts as
     * passed from the first millisecond after that midnight.
     */
    public static boolean On_Passed(String _Date) throws ParseException {
        return OnAt_Passed(dateFormat.parse(_Date));
    }

    /**
     * Appends a zero time so the text fits datetimeFormat, then applies the same hours-ahead shift
     * as OnAt_Passed.
     */
    public static boolean On_Passed(String _Date, int _preHours) throws ParseException {
        return OnAt_Passed(_Date + " 00:00:00 AM", _preHours);
    }


    /**
     * Issues a GET and returns only the first line of the body. Any status other than 200 gives
     * null, as does an empty body. Connection failures are thrown as IOException.
     */
    public static String ReadHttpConnection_GET(String strURL) throws IOException {

        URL url = new URL(strURL);
        URLConnection conn = url.openConnection();

        HttpURLConnection httpConn = (HttpURLConnection) conn;
        httpConn.setRequestMethod("GET");

        httpConn.connect();
        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = httpConn.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader in = new BufferedReader(isr);
            String s = in.readLine();
            in.close();
            if (s != null)
                return s;
            else
                return null;
        } else {
            return null;
        }
    }

    /**
     * Posts the parameters exactly as given, so the caller must supply an already form-encoded
     * string such as "a=1&b=2". Returns only the first line of the reply, or null for an empty
     * reply. Enabling output makes HttpURLConnection send a POST; failures, including error
     * statuses, reach the caller as IOException.
     */
    public static String ReadHttpConnection_POST(String _URL, String _Post_Parameters) throws IOException {
        String str_RET = null;
        OutputStreamWriter wr;
        BufferedReader rd;

        URL url = new URL(_URL);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);

        wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(_Post_Parameters);
        wr.flush();

        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        str_RET = rd.readLine();


        wr.close();
        rd.close();


        return str_RET;
    }

    /**
     * Variant that sets form headers and reads the whole reply, ending each line with a carriage
     * return: replies "a" and "b" become "a", CR, "b", CR. Every exception is caught and turned
     * into null, and the finally block always disconnects the connection.
     */
    public static String XReadHttpConnection_POST(String _URL, String _Post_Parameters) throws IOException {
        HttpURLConnection connection = null;
        String ret_String = null;
        try {
            URL url = new URL(_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            connection.setRequestProperty("Content-Length", "" +
                    Integer.toString(_Post_Parameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(_Post_Parameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            ret_String = response.toString();

        } catch (Exception e) {
            e.printStackTrace();
            ret_String = null;

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }

        return ret_String;
    }

    /**
     * Reads the whole response through URL.openStream and joins the lines with no separator, so
     * line breaks are lost; an empty body gives an empty string.
     */
    public static String GetHttpConnection(String _strURL) throws IOException {
        URL str_URL = new URL(_strURL);
        BufferedReader in = new BufferedReader(new InputStreamReader(
                str_URL.openStream()));
        String OutString = "";
        String inputLine;

        while ((inputLine = in.readLine()) != null)
            OutString = OutString + inputLine;
        in.close();
        return OutString;
    }

    /**
     * Builds what a tapped notification opens. With a target class, it is an explicit intent
     * carrying innerURL and Extra1 to Extra3 only when they are non-blank. It adds isContinue when
     * _isContinue is 0 or more: 1 gives true, any other non-negative value false. Without a class,
     * a non-blank URL gives a view intent for that address; with neither, an empty Intent comes
     * back.
     */
    private static Intent notify_Intent(Context _Context, String _URL, Class _IntentClass, String _Extra1, String _Extra2, String _Extra3, int _isContinue) {
        Intent resultIntent = new Intent();
        if (_IntentClass != null) {
            resultIntent = new Intent(_Context, _IntentClass);

            if (_URL != null && !TextUtils.isEmpty(_URL.trim()))
                resultIntent.putExtra("innerURL", _URL);
            if (_Extra1 != null && !TextUtils.isEmpty(_Extra1.trim()))
                resultIntent.putExtra("Extra1", _Extra1);
            if (_Extra2 != null && !TextUtils.isEmpty(_Extra2.trim()))
                resultIntent.putExtra("Extra2", _Extra2);
            if (_Extra3 != null && !TextUtils.isEmpty(_Extra3.trim()))
                resultIntent.putExtra("Extra3", _Extra3);

            if (_isContinue >= 0)
                resultIntent.putExtra("isContinue", (_isContinue == 1) ? true : false);
        } else if (_URL != null && !TextUtils.isEmpty(_URL.trim())) {
            resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_URL));
        }

        return resultIntent;
    }

    /**
     * Vibration timings in milliseconds for every notification here: wait 500, vibrate 500, pause
     * 500. The array is static and shared, so changing it affects every later notification.
     */
    public static long[] pattern = {500, 500, 500};

    /**
     * Default notification sound, looked up once when the class is first loaded.
     */
    public static Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Posts a notification showing a large picture. Both images are fetched synchronously on the
     * calling thread; a failed fetch leaves that bitmap null and the notification is still posted.
     * _ID identifies the notification, so reposting with the same ID replaces it, and it also
     * serves as the PendingIntent request code. Always returns true.
     */
    public static boolean notify_BigPhoto(Integer _ID, String _SmallPhotoURL, String _Title, String _Description, String _LargePhotoURL, Context _Context, String _URL, Class _IntentClass, String _Extra1, String _Extra2, String _Extra3, int _isContinue) {
        Bitmap remote_picture = null;
        NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
        notiStyle.setBigContentTitle(_Title);
        notiStyle.setSummaryText(_Description);

        try {
            remote_picture = BitmapFactory.decodeStream((InputStream) new URL(_LargePhotoURL).getContent());
        } catch (IOException e) {
            e.printStackTrace();
        }

        notiStyle.bigPicture(remote_picture);

        Intent resultIntent = notify_Intent(_Context, _URL, _IntentClass, _Extra1, _Extra2, _Extra3, _isContinue);

        Bitmap largeIcon = null;
        if (_SmallPhotoURL != null)
            try {
                largeIcon = BitmapFactory.decodeStream((InputStream) new URL(_SmallPhotoURL).getContent());
            } catch (IOException e) {
                e.printStackTrace();
            }

        NotificationManager notificationManager = (NotificationManager) _Context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification = new Notification();
        // With neither URL nor class there is nothing to open, so no content intent is attached; a
        // tap only dismisses the notification through auto-cancel.
        if (_URL == null && _IntentClass == null) {
            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLargeIcon(largeIcon)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setStyle(notiStyle)
                    .build();
        } else {
            // Using _ID as the request code keeps a separate pending intent per notification, and
            // FLAG_UPDATE_CURRENT puts this call's extras into an existing one with the same ID.
            PendingIntent pendingIntent = PendingIntent.getActivity(_Context,
                    _ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLargeIcon(largeIcon)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setStyle(notiStyle)
                    .build();

        }
        notificationManager.notify(_ID, myNotification);

        return true;


    }

    /**
     * Same flow as notify_BigPhoto with expandable text instead of a picture; here a blank
     * small-photo URL is skipped as well as a null one.
     */
    public static boolean notify_BigText(Integer _ID, String _SmallPhotoURL, String _Title, String _Description, String _Text, Context _Context, String _URL, Class _IntentClass, String _Extra1, String _Extra2, String _Extra3, int _isContinue) {


        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setBigContentTitle(_Title);
        notiStyle.bigText(_Text);
        notiStyle.setSummaryText(_Description);

        Intent resultIntent = notify_Intent(_Context, _URL, _IntentClass, _Extra1, _Extra2, _Extra3, _isContinue);

        Bitmap largeIcon = null;
        if (_SmallPhotoURL != null && !_SmallPhotoURL.trim().isEmpty())
            try {
                largeIcon = BitmapFactory.decodeStream((InputStream) new URL(_SmallPhotoURL).getContent());
            } catch (IOException e) {
                e.printStackTrace();
            }

        NotificationManager notificationManager = (NotificationManager) _Context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification = new Notification();
        if (_URL == null && _IntentClass == null) {
            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLargeIcon(largeIcon)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setStyle(notiStyle)
                    .build();
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(_Context,
                    _ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLargeIcon(largeIcon)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setStyle(notiStyle)
                    .build();

        }
        notificationManager.notify(_ID, myNotification);

        return true;


    }

    /**
     * Plain notification with no expanded style; otherwise it uses the same intent, icon and alert
     * settings as the other two.
     */
    public static boolean notify_Alert(Integer _ID, String _SmallPhotoURL, String _Title, String _Description, Context _Context, String _URL, Class _IntentClass, String _Extra1, String _Extra2, String _Extra3, int _isContinue) {



        Intent resultIntent = notify_Intent(_Context, _URL, _IntentClass, _Extra1, _Extra2, _Extra3, _isContinue);

        Bitmap largeIcon = null;
        if (_SmallPhotoURL != null)
            try {
                largeIcon = BitmapFactory.decodeStream((InputStream) new URL(_SmallPhotoURL).getContent());
            } catch (IOException e) {
                e.printStackTrace();
            }

        NotificationManager notificationManager = (NotificationManager) _Context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification = new Notification();
        if (_URL == null && _IntentClass == null) {
            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setLargeIcon(largeIcon)
                    .build();
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(_Context,
                    _ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myNotification = new NotificationCompat.Builder(_Context).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(_Title)
                    .setContentText(_Description)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(pattern)
                    .setSound(alarmSound)
                    .setLargeIcon(largeIcon)
                    .build();


        }
        notificationManager.notify(_ID, myNotification);

        return true;


    }

    /**
     * Opens the screen for a drawer item and returns true for those screens. The share item opens
     * the system chooser with a text/plain message from resources and returns false, as does any
     * unknown ID.
     */
    public static boolean menuSelectionChanged(int _ID, Context _C, Activity _A) {
        boolean bool_Ret = true;
        if (_ID == R.id.nav_sales_card) {
            Intent i = new Intent(_C, SelectCountry.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_activation) {
            Intent i = new Intent(_C, Activation.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_membership) {
            Intent i = new Intent(_C, Membership.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_personal_info) {
            Intent i = new Intent(_C, PersonalInfo.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_collect_bonus) {
            Intent i = new Intent(_C, CollectBonus.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_stores) {
            Intent i = new Intent(_C, Stores.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_deals) {
            Intent i = new Intent(_C, Deals.class);
            _C.startActivity(i);
        } else if (_ID == R.id.nav_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = _C.getString(R.string.txt_share_content);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            _C.startActivity(Intent.createChooser(sharingIntent, "Share using"));
            bool_Ret = false;
        } else if (_ID == R.id.nav_contact_us) {
            Intent i = new Intent(_C, ContactUs.class);
            _C.startActivity(i);
        } else {
            bool_Ret = false;
        }
        return bool_Ret;
    }


    //**************************************/
    //        URL Configuration Part
    //**************************************/
    public static String config_URL(Context _context, int _Type) {
        // Maps a screen code to its URL builder. Code 5, which GoTo_Must uses for SelectCountry,
        // and any other unlisted code give null.
        String str_RET = null;
        switch (_Type) {
            case 1:
                str_RET = config_URL_login(_context);
                break;
            case 2:
                str_RET = config_URL_membership(_context);
                break;
            case 3:
                str_RET = config_URL_personaldata(_context);
                break;
            case 4:
                str_RET = config_URL_activation(_context);
                break;
            case 6:
                str_RET = config_URL_collectbonus(_context);
                break;
            case 7:
                str_RET = config_URL_stores(_context);
                break;
            case 8:
                str_RET = config_URL_deals(_context);
                break;
            case 9:
                str_RET = config_URL_contactus(_context);
                break;
        }

        return str_RET;
    }

    /**
     * Absolute address of the user auth page; URL_isAuthResponse recognises it without regard to
     * case.
     */
    public static String config_URL_authUser(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + "/Control/auth-User/";
    }

    /**
     * Device counterpart of config_URL_authUser, also recognised by URL_isAuthResponse.
     */
    public static String config_URL_authDevice(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + "/Control/auth-Device/";
    }

    /**
     * Host plus the addon path, with "[Lang]" replaced by the language shortcut. When the user's
     * current member country is not blank, "?Cntry=" and that country are appended; Data_User is
     * built twice, once for the test and once for the value.
     */
    public static String config_URL_activation(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_activation).replace("[Lang]", _context.getString(R.string.lang_Shortcut)) +
                (((!(new Data_User(_context).CurrMemCntry().trim().isEmpty())) ? ("?Cntry=" + new Data_User(_context).CurrMemCntry()) : (""))) ;
    }

    /**
     * Same construction as config_URL_activation with the personal-data addon path.
     */
    public static String config_URL_personaldata(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_personaldata).replace("[Lang]", _context.getString(R.string.lang_Shortcut)) +
                (((!(new Data_User(_context).CurrMemCntry().trim().isEmpty())) ? ("?Cntry=" + new Data_User(_context).CurrMemCntry()) : (""))) ;
    }

    /**
     * Same construction as config_URL_activation with the membership addon path.
     */
    public static String config_URL_membership(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_membership).replace("[Lang]", _context.getString(R.string.lang_Shortcut)) +
                (((!(new Data_User(_context).CurrMemCntry().trim().isEmpty())) ? ("?Cntry=" + new Data_User(_context).CurrMemCntry()) : (""))) ;
    }

    /**
     * No country parameter is added here, nor for login and contact-us below.
     */
    public static String config_URL_collectbonus(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_collectbonus).replace("[Lang]", _context.getString(R.string.lang_Shortcut));
    }

    public static String config_URL_login(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_login).replace("[Lang]", _context.getString(R.string.lang_Shortcut));
    }

    public static String config_URL_contactus(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laLife_website) + _context.getString(R.string.url_addon_contactus).replace("[Lang]", _context.getString(R.string.lang_Shortcut));
    }

    /**
     * Built on the sale host rather than the life host; with a country set it appends "?DevT=11"
     * instead of the country itself.
     */
    public static String config_URL_stores(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laSale_website) + _context.getString(R.string.url_addon_stores).replace("[Lang]", _context.getString(R.string.lang_Shortcut)) +
                (((!(new Data_User(_context).CurrMemCntry().trim().isEmpty())) ? "?DevT=" + "11" : "")) ;
    }

    /**
     * Uses only the deals host resource, with "[Lang]" replaced inside it; a country set adds
     * "?Cntry=" and that country.
     */
    public static String config_URL_deals(Context _context) {
        return "https://" + _context.getString(R.string.url_a7laDeals_website).replace("[Lang]", _context.getString(R.string.lang_Shortcut)) +
                (((!(new Data_User(_context).CurrMemCntry().trim().isEmpty())) ? ("?Cntry=" + new Data_User(_context).CurrMemCntry() ): ("") )) ;
    }

    /**
     * Each of these three factories returns a new instance bound to the context; nothing is
     * cached.
     */
    public static Checks checks(Context _context) {
        return new Checks(_context);
    }

    public static StoreCode storeCode(Context _context) {
        return new StoreCode(_context);
    }

    public static ValidationCode validationCode(Context _context) {
        return new ValidationCode(_context);
    }

    /**
     * Passes -1 as the current screen, so neither the already-here test nor the code-5 exception
     * in the overload applies unless Checks itself reports -1.
     */
    public static boolean GoTo_Must(Context _context, boolean _OpenMustGoActivity) {
        return GoTo_Must(_context,-1,_OpenMustGoActivity);
    }

    /**
     * Sends the user to the screen Checks says must come next. Returns false when nothing needs to
     * change: the required code equals _CurrActivity, the caller is a real screen (code above 0)
     * and the target is 5, or the code is 0 or below. Otherwise returns true, opening the target
     * only when _OpenMustGoActivity is set. Example: current 3, required 2 with opening on starts
     * Membership and returns true; current 3, required 5 returns false.
     */
    public static boolean GoTo_Must(Context _context, int _CurrActivity, boolean _OpenMustGoActivity) {
        boolean bool_Ret = true;

        int int_MustGoTo =new Checks(_context).MustGoTo();
        if (int_MustGoTo == _CurrActivity || (_CurrActivity > 0 && int_MustGoTo == 5)) {
            bool_Ret = false;
        } else {
            Intent i = null;
            switch (int_MustGoTo) {
                case 1:
                    i = new Intent(_context, Login.class);
                    break;
                case 2:
                    i = new Intent(_context, Membership.class);
                    break;
                case 3:
                    i = new Intent(_context, PersonalInfo.class);
                    break;
                case 4:
                    i = new Intent(_context, Activation.class);
                    break;
                case 5:
                    i = new Intent(_context, SelectCountry.class);
                    break;
                case 6:
                    i = new Intent(_context, CollectBonus.class);
                    break;
            }
            // A positive code outside 1 to 6 leaves the intent null, so nothing opens but true is
            // still returned.
            if (int_MustGoTo > 0) {
                if (i != null && _OpenMustGoActivity) {
                    i.putExtra("isContinue", true);
                    // The context is finished right after starting the target, so it must be an
                    // Activity, and the caller leaves the back stack.
                    _context.startActivity(i);
                    ((Activity)_context).finish();
                }
            } else {
                bool_Ret = false;
            }

        }
        return bool_Ret;
    }

    /**
     * Makes a new task from the original's context, intent, page type and ref_task_MainLoad, and
     * copies bool_hasContinue; any other state of the original is not carried over.
     */
    public static task_DealWithWeb task_DealWithWeb_copy(task_DealWithWeb _task_DealWithWeb ) {
        task_DealWithWeb task_DealWithWeb_new = new task_DealWithWeb(_task_DealWithWeb.context, _task_DealWithWeb.intent, _task_DealWithWeb.int_PageType, _task_DealWithWeb.ref_task_MainLoad);
        task_DealWithWeb_new.bool_hasContinue = _task_DealWithWeb.bool_hasContinue;
        return task_DealWithWeb_new;
    }
}
