/*
 * Sets up the activity's main WebView and builds one POST request for it. A caller first picks a
 * page with f_setFor_MainURL or one of the f_setFor_* methods, which reset and fill the shared
 * URL, return-URL, query and post strings. Execute then merges in the intent's extras, the
 * continuation flag, the language and a timestamp, and hands the result to postUrl. As an
 * AsyncTask the background step does nothing, so the load runs in onPostExecute on the UI thread.
 * The other public methods act on the page already loaded: they read its URL, reload it, reload it
 * with extra query text or go back in its history.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Date;

//=========== |START: AsyncTask to load internal server content  |START| =============
class Xtask_MainLoad extends AsyncTask<Context, Integer, Void> {

    //region Variables
    //------------ | Private | ----------------------------
    private Context context;
    /**
     * Same object as context, cast in the constructor; it is used to find the WebView in the
     * activity's layout.
     */
    private Activity activity;
    /**
     * Loading overlay that Execute shows just before posting; it is also handed to the WebView
     * client.
     */
    private RelativeLayout RL_Loading;
    private RelativeLayout RL_noInternet;

    /**
     * Copied from the constructor; when true, Execute adds isCont=1 to the URL and isContinue=1 to
     * the post body.
     */
    private boolean bool_hasContinue;
    /**
     * URL that Execute posts to; after an auth setup this is the auth endpoint, not the page the
     * user wants.
     */
    private String str_URL = "";
    /**
     * Page to come back to, set only by the two auth setups; Execute sends it URL-encoded as the
     * retURL query value.
     */
    private String str_retURL = "";
    /**
     * Post body as key=value pairs joined by &; every appender adds the & only when the trimmed
     * body is already non-empty, so the body never starts with &.
     */
    private String str_Post = "";
    private String str_Query = ""; // this parameter will be added to the URL after '?'
    /**
     * Loaded in the constructor, but the f_setFor_* methods build their own Data_User instances
     * instead of reading this one.
     */
    private Data_User ref_Data_User;
    //------------ | Public | ----------------------------
    public int progress_status = 0;

    /**
     * Activity intent; Execute reads its Extra1, Extra2 and URL extras each time it runs.
     */
    public Intent intent;
    public WebView wv_Main;
    /**
     * Client attached to wv_Main; f_reLoad sets its mbReloadPressed flag around a reload.
     */
    public WebViewClient_Main wvc_Main;
    //endregion

    //region ======================== | Init | =======================
    public Xtask_MainLoad(Context _Context, Intent _intent, boolean _hasContinue, RelativeLayout _RL_Loading, RelativeLayout _RL_noInternet) {
        this.context = _Context;
        this.intent = _intent;
        // Throws ClassCastException unless the context is an Activity, and the WebView lookup
        // below needs that activity's content view to be set already.
        this.activity = (Activity) this.context;

        this.bool_hasContinue = _hasContinue;

        this.str_Post = "";
        this.str_Query = "";
        this.str_URL = "";

        this.RL_Loading = _RL_Loading;
        this.RL_noInternet = _RL_noInternet;

        // Init some elements for the view used in the Activity
        this.wv_Main = (WebView) activity.findViewById(R.id.webcontent_wv__content);
        // DOM storage is switched on before any page loads, so every page posted later gets it.
        this.wv_Main.getSettings().setDomStorageEnabled(true);

        // Create the web view client and set it to the main web view
        this.wvc_Main = new WebViewClient_Main(_RL_noInternet, RL_Loading, this.context);
        // The client receives both overlays and the context; it is attached here, before Execute
        // makes the first post.
        this.wv_Main.setWebViewClient(this.wvc_Main);

        // set some settings to our WebView in our app
        android.webkit.WebSettings settings = this.wv_Main.getSettings();
        settings.setJavaScriptEnabled(true);
        // set the WebChrome Client
        this.wv_Main.setWebChromeClient(Common.getChromeClient(this.context));

        //Get User Data
        ref_Data_User = new Data_User(context);

    }
    //endregion *********************   End Init Section   **********************

    //------------------------|START| Background Job Section |START|-------------------------------

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Public progress marker: 10 while the task is pending, set back to 0 after Execute has
        // started the load.
        progress_status = 10;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // No background work is done, because WebView may only be used on the UI thread; the real
        // load happens in onPostExecute.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // load the content
        Execute();
        progress_status = 0;
    }
    //------------------------|END| Background Job Section |END|-------------------------------

    public void Execute() {
        // ensure that all parameters has values to avoid null errors
        if(this.str_Query == null){ this.str_Query = ""; }
        // Execute appends to these fields in place, so a second call without an f_setFor_* or
        // f_ResetParams in between sends every parameter twice.
        if(this.str_Post == null){ this.str_Post = ""; }

        //(IMPORTANT === Extra Segment: Extra1-Query String, Extra2Values for Posts) ===
        // Additional URL Query string
        if ((this.intent.hasExtra("Extra1"))) {
            // Example: an empty query with Extra1 "a=1" gives "a=1", and a query "b=2" gives
            // "b=2&a=1"; the extra is appended as is, without encoding.
            this.str_Query += ((str_Query.trim().isEmpty()) ? "" : "&") + this.intent.getExtras().getString("Extra1");
        }
        // Additional PostParams
        if ((this.intent.hasExtra("Extra2"))) {
            // Extra2 joins the post body by the same rule, ahead of the continuation flag, Lang
            // and DevOnAt added below.
            this.str_Post += ((str_Post.trim().isEmpty()) ? "" : "&") + this.intent.getExtras().getString("Extra2");
        }

        //+++ Get the URL passed to the Activity +++
        if ((this.intent.hasExtra("URL"))) {
            // decide whether the passed URL is the return URL or the URL to load
            if (!this.str_retURL.trim().isEmpty()) {
                // a return URL was already set, so the passed URL replaces it
                this.str_retURL = this.intent.getExtras().getString("URL");
            } else {
                // no return URL was set, so the passed URL is the one to load
                this.str_URL = this.intent.getExtras().getString("URL");
            }
        }
        // add the query string to the URL in case we need to send additional data in URL
        if (!this.str_Query.trim().isEmpty()) {
            // Example: str_URL "page" with query "a=1" gives "page?a=1", while a URL that already
            // has "?" after index 0 gets "&a=1"; the same test picks the separator for isCont and
            // retURL below.
            str_URL += ((str_URL.indexOf("?") > 0) ? "&" : "?") + str_Query;
        }


        //+++ Mark the request as a continuation +++
        if (this.bool_hasContinue) {
            // add the "isCont=1" for GET to detect if the user getting the main page after authentication process or simple plane request.
            str_URL += ((str_URL.indexOf("?") > 0) ? "&" : "?") + "isCont=1";
            // add the "isContinue=1" for POST to detect if the user getting the main page after authentication process or simple plane request.
            str_Post += ((str_Post.trim().isEmpty()) ? "" : "&") + "isContinue=1";
        }
        //------ Add some additional parameters like "Language" + "Do on present time date"
        // "Lang"
        str_Post += ((str_Post.trim().isEmpty()) ? "" : "&") + "Lang=" + this.context.getString(R.string.lang_Shortcut);
        // "DevOnAt"
        str_Post += "&DevOnAt=" + Common.datetimeFormat.format(new java.util.Date());


        //+++ add the return URL, used for redirecting after the authentication process is completed +++
        if (!this.str_retURL.trim().isEmpty()) {
            // Encoding keeps the return URL's own ? and & from being read as parameters of the
            // outer URL. After an auth setup with continuation, the auth endpoint ends up as
            // "...?isCont=1&retURL=<encoded page>".
            this.str_URL += ((str_URL.indexOf("?") > 0) ? "&" : "?") + "retURL=" + Uri.encode(this.str_retURL);
        }

        // Before send the posted parameters, we do an array of Bytes.
        byte[] byte_Parameters = null;
        // Lang and DevOnAt are always appended above, so the body is never empty at this point.
        if (this.str_Post != "") {
            // getBytes uses the platform default charset, UTF-8 on Android; the values go out as
            // written, without form encoding.
            byte_Parameters = this.str_Post.getBytes();
        }

        // Show loading interface
        Common.f_Lodaing_ShowHide(RL_Loading,true);

        // Call post to load the URL with (Post Request)
        this.wv_Main.postUrl(str_URL, byte_Parameters);
    }



    //------------------------|START| Public Functions |START|-------------------------------
    // return the loaded URL by web view
    public String f_Get_LoadedURL() {
        // Returns what the WebView reports as its current URL, which can be null before anything
        // has loaded; callers such as onRetryInternet check for that.
        return wv_Main.getUrl();
    }

    // reload the web view content
    public void f_reLoad() {
        // set the flag to on while reloading
        wvc_Main.mbReloadPressed = true;
        // Reload the web view content again with current URL
        wv_Main.reload();
        // turn off the reload flag again
        wvc_Main.mbReloadPressed = false;
    }

    // reload the web view content with some parameters in String as Query
    public void f_reLoad_wParams(String _Params) {
        // get the current URL
        String str_URL = f_Get_LoadedURL();
        // add the parameters after "?" or "&" depending on whether the URL already has a "?" sign
        str_URL += ((str_URL.indexOf("?") > 0) ? "&" : "?") + _Params;
        // reload with the new URL that include the parameters as a String Passing
        wv_Main.loadUrl(str_URL);
    }

    // it does action of going back or stay if its NOT possible
    public boolean f_GoBack() {
        // Check if we can go back from the previous web page loaded?
        if (wv_Main.canGoBack()) {
            // True tells the caller that the step back happened inside the page history; false
            // means there was no history and the caller must handle back itself.
            wv_Main.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends raw key=value text to the post body for Execute to send. Example: body "a=1" plus
     * "b=2" gives "a=1&b=2", and a null argument changes nothing. Any f_setFor_* call made
     * afterwards resets the body and drops this text.
     */
    public void f_Post_Add(String _Post) {
        // if the param is = Null, do NOT add
        if (_Post != null) {
            // first we will ensure that the additional string is no Null
            if (this.str_Post == null) {
                this.str_Post = "";
            }
            // add the additional string in Place
            this.str_Post += ((this.str_Post.trim().isEmpty()) ? "" : "&");
            this.str_Post += _Post;
        }
    }

    // set additional parameters as String to be submited to the site, will be added on URL and pass it as GET params not as POST
    public void f_Query_Add(String _Query) {
        // if the param is = Null, do NOT add
        if (_Query != null) {
            // first we will ensure that the additional string is no Null
            if (this.str_Query == null) {
                this.str_Query = "";
            }
            // add the additional string in Place
            this.str_Query += ((this.str_Query.trim().isEmpty()) ? "" : "&");
            // Same joining rule as f_Post_Add; Execute later puts the whole query after a ? or &
            // on the URL.
            this.str_Query += _Query;
        }
    }


    /**
     * Clears all four request strings. Every f_setFor_* starts with it, so a new setup never
     * inherits the previous one's values and Execute's in-place appends start fresh.
     */
    public void f_ResetParams() {
        this.str_URL = "";
        this.str_retURL = "";
        this.str_Query = "";
        this.str_Post = "";
    }


    //--- Functions for setting value for required directing status -- NOTE--> (the session checking, the redirection URL) ---
    // set the URL to be loaded directly without authentication
    public boolean f_setFor_DirectURL(String _URL, String _Query, String _Post) {
        boolean _bool_Done = false;
        f_ResetParams();

        // Posts straight to the given page, with no token and no retURL.
        this.str_URL = _URL;
        // _Query may be null here; Execute turns a null query into an empty string before using
        // it.
        this.str_Query = _Query;
        // A null _Post leaves the body empty, because f_ResetParams has just cleared it.
        this.str_Post = (_Post == null) ? str_Post : _Post;

        // User ID, account ID and member country each come from a fresh Data_User. The & before
        // UsrID is skipped when the caller gave no post text, and every later pair always starts
        // with &.
        this.str_Post += (this.str_Post.trim().isEmpty() ? "" : "&") + "UsrID=" + String.valueOf(new Data_User(context).ID());
        this.str_Post += "&AcntID=" + String.valueOf(new Data_User(context).AccountID());
        this.str_Post += "&CurrMemCntry=" + new Data_User(context).CurrMemCntry();
        //Device type
        this.str_Post += "&DvcType=11";
        // Org ID
        this.str_Post += "&OrgID=" + this.context.getString(R.string.org_ID);
        // Date and time
        this.str_Post += "&Date=" + Common.dateFormat.format(new java.util.Date());
        this.str_Post += "&Time=" + Common.timeFormat.format(new java.util.Date());
        // Add the lang as post value
        this.str_Post += "&Lang=" + this.context.getString(R.string.lang_Shortcut);

        // Always reports success; only the two auth setups can return false.
        _bool_Done = true;

        return _bool_Done;
    }

    // Check if there is User Authentication before accessing the page, and setting the URL, retURL, Query, and Posts
    public boolean f_setFor_AuthUser_URL(String _URL, String _Query, String _Post) {
        boolean _bool_Done = false;
        f_ResetParams();

        // get the token
        String str_Token = "";
        try {
            // Any IOException or blank token returns false with every request field still empty
            // from the reset, and f_setFor_MainURL passes that failure on.
            str_Token = Common.Token_User_SetGet(this.context);
        } catch (IOException e) {
            e.printStackTrace();
            return _bool_Done;
        }

        // first we must ensure that a token was returned
        if ((str_Token == null) || str_Token.trim().isEmpty()) {
            return _bool_Done;
        }

        // Set the URL for authenticating the user session
        this.str_URL = Common.config_URL_authUser(this.context);
        // Because retURL is non-empty here, a URL extra on the intent replaces it when Execute
        // runs, instead of replacing str_URL.
        this.str_retURL = _URL;
        // A null query or post falls back to the empty value left by the reset.
        this.str_Query = (_Query == null) ? str_Query : _Query;
        this.str_Post = (_Post == null) ? str_Post : _Post;

        // The token goes first, so its & is dropped when no caller post text was given; all later
        // pairs always start with &.
        this.str_Post += (this.str_Post.trim().isEmpty() ? "" : "&") + "Token=" + str_Token;
        // include type of screen
        this.str_Post += "&Type=13";
        this.str_Post += "&UsrID=" + String.valueOf(new Data_User(context).ID());
        this.str_Post += "&AcntID=" + String.valueOf(new Data_User(context).AccountID());
        this.str_Post += "&CurrMemCntry=" + new Data_User(context).CurrMemCntry();
        //Device type
        this.str_Post += "&DvcType=11";
        // Org ID
        this.str_Post += "&OrgID=" + this.context.getString(R.string.org_ID);
        // Date and time
        this.str_Post += "&Date=" + Common.dateFormat.format(new java.util.Date());
        this.str_Post += "&Time=" + Common.timeFormat.format(new java.util.Date());
        // Add the lang as post value
        this.str_Post += "&Lang=" + this.context.getString(R.string.lang_Shortcut);

        _bool_Done = true;
        return _bool_Done;
    }

    // Check if there is Device Registration before giving back the result to Activity to prepare for directing the page
    public boolean f_setFor_AuthDevice_URL(String _URL, String _Query, String _Post) {
        boolean _bool_Done = false;
        f_ResetParams();

        // get the token
        String str_Token = "";
        try {
            // Same flow as the user-auth setup, but with the device token and the device endpoint;
            // a failure returns false with all fields empty.
            str_Token = Common.Token_Device_SetGet(this.context);
        } catch (IOException e) {
            e.printStackTrace();
            return _bool_Done;
        }

        // first we must ensure that a token was returned
        if ((str_Token == null) || str_Token.trim().isEmpty()) {
            return _bool_Done;
        }

        // Set the URL for authenticating the device
        this.str_URL = Common.config_URL_authDevice(this.context);
        this.str_retURL = _URL;
        this.str_Query = (_Query == null) ? str_Query : _Query;
        this.str_Post = (_Post == null) ? str_Post : _Post;

        // include device HardWare ID
        this.str_Post += (this.str_Post.trim().isEmpty() ? "" : "&") + "DvcSerial=" + Common.Device_ID(this.context);
        // include type of screen
        this.str_Post += "&Type=1";
        this.str_Post += "&Token=" + str_Token;
        this.str_Post += "&UsrID=" + String.valueOf(new Data_User(context).ID());
        this.str_Post += "&AcntID=" + String.valueOf(new Data_User(context).AccountID());
        this.str_Post += "&CurrMemCntry=" + new Data_User(context).CurrMemCntry();
        //Device type
        this.str_Post += "&DvcType=11";
        // Org ID
        this.str_Post += "&OrgID=" + this.context.getString(R.string.org_ID);
        // Date and time
        this.str_Post += "&Date=" + Common.dateFormat.format(new java.util.Date());
        this.str_Post += "&Time=" + Common.timeFormat.format(new java.util.Date());
        // Add the lang as post value
        this.str_Post += "&Lang=" + this.context.getString(R.string.lang_Shortcut);

        _bool_Done = true;
        return _bool_Done;
    }


    // Set the URL and parameters for the requested page type; uses _gotoURL instead of the configured page URL when given.
    // Returns false only when the needed authentication could not be prepared.
    public boolean f_setFor_MainURL(int _PageType, String _gotoURL) {
        // Each case resets again inside its f_setFor_* call, so this reset matters only for the
        // default branch.
        this.f_ResetParams();

        String str = "";

        switch (_PageType) {
            //------------------------ 1 ------------------------
            // 1 (login screen)
            case 1: {
                // A non-null _gotoURL overrides the configured page URL. Example: type 1 with a
                // null _gotoURL prepares the device-auth request, with the login URL as retURL.
                str = (_gotoURL == null) ? Common.config_URL_login(this.context) : _gotoURL;
                // we need to authenticate device serial on server first
                if (!f_setFor_AuthDevice_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 2 ------------------------
            case 2: {
                // 2 (membership)
                str = (_gotoURL == null) ? Common.config_URL_membership(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 3 ------------------------
            case 3: {
                // 3 (personal data)
                str = (_gotoURL == null) ? Common.config_URL_personaldata(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 4 ------------------------
            case 4: {
                // 4 (activation)
                str = (_gotoURL == null) ? Common.config_URL_activation(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 6 ------------------------
            case 6: {
                // 6 (collect Bonus Points)
                str = (_gotoURL == null) ? Common.config_URL_collectbonus(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 7 ------------------------
            case 7: {
                // Stroes (general)
                str = (_gotoURL == null) ? Common.config_URL_stores(this.context) : _gotoURL;
                // no need for authentication for Stores
                if (!f_setFor_DirectURL(str, null, null)) {
                    // Type 7 is the only listed type that skips authentication and posts directly
                    // to the page.
                    return false;
                }
                break;
            }
            //------------------------ 8 ------------------------
            case 8: {
                // 8 (Deals)
                str = (_gotoURL == null) ? Common.config_URL_deals(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            //------------------------ 9 ------------------------
            case 9: {
                // 9 (contact Us)
                str = (_gotoURL == null) ? Common.config_URL_contactus(this.context) : _gotoURL;
                // we need to be autherized by the server
                if (!f_setFor_AuthUser_URL(str, null, null)) {
                    return false;
                }
                break;
            }
            // Unlisted types, for example 5, leave every field empty and still return true;
            // Execute then posts to the intent's URL extra, because retURL is empty.
            default:
                break;
        }

        return true;

    }

    //------------------------|END| Public Functions |END|-------------------------------

}
