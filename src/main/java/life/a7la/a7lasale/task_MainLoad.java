/*
 * Drives the main content WebView and a loading-ad WebView, building each main request from four
 * string fields: target URL, return URL, query and post body. Callers first set a target with
 * f_setFor_MainURL, f_setFor_DirectURL or an auth setter, each of which resets the fields. They
 * can then add parameters with f_Post_Add or f_Query_Add and call Execute, which adds intent
 * extras, continue flags and user and device fields and posts the request. progress_status is 10
 * while this runs as an AsyncTask and 0 otherwise; task_DealWithWeb reads it to decide whether to
 * act.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Date;

/** Async task that loads URL, load UI  */
class task_MainLoad extends AsyncTask<Context, Integer, Void> {
    /**
     * str_URL is the target, str_retURL is appended last as an encoded retURL parameter, str_Query
     * is joined to the URL after ? or &, and str_Post is the body joined with &.
     */
    private String  str_URL = "";
    private String  str_retURL = "";
    private String  str_Post = "";
    private String  str_Query = "";

    private boolean bool_hasContinue;
    public Intent  intent;
    /**
     * 10 between onPreExecute and onPostExecute, 0 otherwise; task_DealWithWeb does its work only
     * at 0.
     */
    public int      progress_status = 0;

    private Activity    activity;
    private Context context;

    public task_DealWithWeb ref_task_DealWithWeb;

    private RelativeLayout RL_Loading;
    private RelativeLayout RL_noInternet;
    private Data_User ref_Data_User;

    public WebView wv_Main;
    public WebView wv_Loading_AD;
    public WebViewClient_Main wvc_Main;
    public WebViewClient_Temp wvc_Temp;



    public task_MainLoad(Context _Context, Intent _intent, boolean _hasContinue
                        , RelativeLayout _RL_Loading, RelativeLayout _RL_noInternet){
        context = _Context; intent = _intent; activity = (Activity) context;
        bool_hasContinue = _hasContinue; str_Post = ""; str_Query = ""; str_URL = "";
        RL_Loading = _RL_Loading;
        RL_noInternet = _RL_noInternet;

        wv_Main = (WebView) activity.findViewById(R.id.webcontent_wv__content);
        wv_Loading_AD = (WebView) activity.findViewById(R.id.loading_wv__ad);

        // Both WebViews run JavaScript and use Common's chrome client; the main view's client gets
        // the overlay layouts, while the ad view has its own client.
        wvc_Main = new WebViewClient_Main(RL_noInternet,RL_Loading, context);
        wv_Main.setWebViewClient(wvc_Main);
        WebSettings settings = wv_Main.getSettings();
        settings.setJavaScriptEnabled(true);
        wv_Main.setWebChromeClient(Common.getChromeClient(context));

        wvc_Temp = new WebViewClient_Temp(context, 1.0f, 1.5f);
        wv_Loading_AD.setWebViewClient(wvc_Temp);
        WebSettings wv_Loading_AD_settings = wv_Loading_AD.getSettings();
        wv_Loading_AD_settings.setJavaScriptEnabled(true);
        wv_Loading_AD.setWebChromeClient(Common.getChromeClient(context));

        ref_Data_User = new Data_User(context);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        progress_status = 10;
    }

    @Override
    protected Void doInBackground(Context... _Context){
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        Execute();
        // progress_status drops back to 0 only after Execute has started the load.
        progress_status = 0;
    }


    /**
     * Appends to whatever the fields already hold, so it needs a fresh set-up first; a second call
     * without one appends the extras, query and isCont flag again.
     */
    public void Execute() {
        if(str_Query == null){ str_Query = ""; }
        if(str_Post == null){ str_Post = ""; }

        if (intent.hasExtra("Extra1")) {
            str_Query += (str_Query.trim().isEmpty() ? "" : "&") + intent.getExtras().getString("Extra1");
        }
        if (intent.hasExtra("Extra2")) {
            str_Post += (str_Post.trim().isEmpty() ? "" : "&") + intent.getExtras().getString("Extra2");
        }
        // innerURL replaces the return URL when one is set, which is the case after an auth
        // setter; otherwise it replaces the target URL.
        if (intent.hasExtra("innerURL") && !TextUtils.isEmpty(intent.getExtras().getString("innerURL"))) {
            if(!str_retURL.trim().isEmpty()){
                str_retURL = intent.getExtras().getString("innerURL");
            }
            else{
                str_URL = intent.getExtras().getString("innerURL");
            }
        }

        if(!str_Query.trim().isEmpty()){
            // Example: "/p" with query "a=1" becomes "/p?a=1", and with bool_hasContinue it then
            // becomes "/p?a=1&isCont=1".
            str_URL += (str_URL.indexOf("?") > 0 ? "&" : "?");
            str_URL += str_Query;
        }

        if (bool_hasContinue) {
            str_URL += (str_URL.indexOf("?") > 0 ? "&" : "?");
            str_URL += "isCont=1";
            str_Post += ((str_Post.trim().isEmpty() ? "" : "&") + "isContinue=1");
        }
        // The key-value form skips any key already in the body, so values from the setters or
        // Extra2 take precedence over these defaults.
        f_Post_Add("Lang", context.getString(R.string.lang_Shortcut));
        f_Post_Add("UsrID", String.valueOf(new Data_User(context).ID()));
        f_Post_Add("AcntID", String.valueOf(new Data_User(context).AccountID()));
        f_Post_Add("DvcSerial", Common.Device_ID(context));
        f_Post_Add("DvcType", "11");
        f_Post_Add("Cntry", new Data_User(context).CurrMemCntry());
        f_Post_Add("DevOnAt", Common.datetimeFormat.format(new Date()));
        f_Post_Add("Pack", context.getPackageName());
        f_Post_Add("IP", Common.getLocalIpAddress());

        // Add retURL at the end
        if (!str_retURL.trim().isEmpty()){
            str_URL +=  ((str_URL.indexOf("?") > 0 ? "&" : "?") + "retURL=" + Uri.encode(str_retURL));
        }

        // The overlay and the ad page start together with the main POST.
        Common.f_Lodaing_ShowHide(RL_Loading,true);
        loadingAD_Execute();
        wv_Main.postUrl( str_URL, (str_Post != "" ? str_Post.
                getBytes() : null ));
    }

    public void loadingAD_Execute(){
        Common.f_Lodaing_ShowHide(RL_Loading,true);
        // The ad request builds its own body from the user and device fields, separate from
        // str_Post.
        wv_Loading_AD.postUrl("https://" + context.getString(R.string.url_a7laLife_website) + "/Embed/loading-AD/",
                ("Lang=" + context.getString(R.string.lang_Shortcut)
                        + "&UsrID=" + String.valueOf(new Data_User(context).ID())
                        + "&AcntID=" + String.valueOf(new Data_User(context).AccountID())
                        + "&DvcSerial=" + Common.Device_ID(context)
                        + "&DvcType=11"
                        + "&DevOnAt=" + Common.
                        datetimeFormat.format(new Date()))
                        .getBytes());

    }

    public String   f_Get_LoadedURL(){
        // Null until the main WebView has loaded something.
        return  wv_Main.getUrl();
    }

    public void f_reLoad() {
        wvc_Main.mbReloadPressed = true;
        wv_Main.reload();
        wvc_Main.mbReloadPressed = false;
    }

    public void f_reLoad_wParams(String _Params) {
        // Sent as a GET through loadUrl, so no post body goes with it; for example "/p?a=1" plus
        // "b=2" loads "/p?a=1&b=2".
        String str_URL = f_Get_LoadedURL();
        str_URL += (str_URL.indexOf("?") > 0 ? "&" : "?");
        str_URL += _Params;
        wv_Main.loadUrl( str_URL );
    }

    public boolean f_GoBack(){
        boolean ok = false;
        // True only when the WebView had history to go back to.
        if(wv_Main.canGoBack()){ wv_Main.goBack(); ok = true; }
        return ok;
    }

    /**
     * Appends the raw string without the duplicate-key check that the key-value form makes.
     */
    public void f_Post_Add(String _Post){
        if(_Post != null) {
            if (str_Post == null) {
                str_Post = "";
            }
            str_Post += (str_Post.trim().isEmpty() ? "" : "&");
            str_Post += _Post;
        }
    }

    public void f_Post_Add(String _Post_Key, String _Post_Value){
        if(_Post_Key != null && _Post_Value != null) {
            if (str_Post == null) {
                str_Post = "";
            }
            // A key counts as present if the body starts with "key=" or contains "&key="; with
            // "Lang=en&UsrID=5", adding UsrID is skipped and adding Cntry appends "&Cntry=...".
            if(!(str_Post.trim().startsWith(_Post_Key + "=") ||
                    str_Post.indexOf("&" + _Post_Key + "=") >= 0 )){
                str_Post += (str_Post.trim().isEmpty() ? "" : "&");
                str_Post += _Post_Key + "=" + _Post_Value;
            }
        }
    }

    public void f_Query_Add(String _Query){
        if(_Query != null) {
            // Execute later attaches this query to the URL after ? or &.
            str_Query += (str_Query.trim().isEmpty() ? "" : "&");
            str_Query += _Query;
        }
    }

    public  void    f_ResetParams(){
        str_URL = "";
        str_retURL = "";
        str_Query = "";
        str_Post = "";
    }

    /**
     * Sets a target that needs no auth step; a null query or post becomes an empty string in
     * Execute.
     */
    public boolean  f_setFor_DirectURL(String _URL, String _Query, String _Post){
        f_ResetParams();
        str_URL = _URL;
        str_Query = _Query;
        str_Post = _Post;
        return true;
    }

    /**
     * On an IOException or a blank token it returns false with the fields already reset. Otherwise
     * the auth-user endpoint becomes the target, the real destination moves to str_retURL, and
     * Token and Type=13 are added to the body.
     */
    public boolean  f_setFor_AuthUser_URL(String _URL, String _Query, String _Post, int _doAuth){
        boolean ok = false;
        f_ResetParams();
        String str_Token = null;
        try {
            str_Token = Common.Token_User_SetGet(context);
        } catch (IOException e) {
            e.printStackTrace();
            return ok;
        }

        if(str_Token != null && !str_Token.trim().isEmpty()) {
            str_URL = Common.config_URL_authUser(context);
            str_retURL = _URL;
            // Null arguments keep the empty strings that the reset just left.
            str_Query = (_Query == null ? str_Query : _Query);
            str_Post = (_Post == null ? str_Post : _Post);
            str_Post += (str_Post.trim().isEmpty() ? "" : "&");
            str_Post += "&Token=" + str_Token;
            str_Post += "&Type=13";
            ok = true;
        }

        return  ok;
    }

    /**
     * Same steps as the user variant, but with the device token, the auth-device endpoint and
     * Type=1.
     */
    public boolean  f_setFor_AuthDevice_URL(String _URL, String _Query, String _Post, int _doAuth){
        boolean ok = false;
        f_ResetParams();
        String str_Token = null;
        try {
            str_Token = Common.Token_Device_SetGet(context);
        } catch (IOException e) {
            e.printStackTrace();
            return ok;
        }

        if(str_Token != null && !str_Token.trim().isEmpty()) {
            str_URL = Common.config_URL_authDevice(context);
            str_retURL = _URL;
            str_Query = (_Query == null ? str_Query : _Query);
            str_Post = (_Post == null ? str_Post : _Post);
            str_Post += (str_Post.trim().isEmpty() ? "" : "&");
            str_Post += "&Type=1";
            str_Post += "&Token=" + str_Token;
            ok = true;
        }

        return  ok;
    }

    /**
     * Fills in the page type's default URL when none is given and picks its auth: 1 uses device
     * auth, 7 none, and 2, 3, 4, 6, 8 and 9 user auth. Returns false only when a token can't be
     * had; any other type only clears the fields and returns true with an empty URL.
     */
    public boolean  f_setFor_MainURL(int _PageType, String _gotoURL, int _doAuth){
        boolean ok = false;
        f_ResetParams();

        switch (_PageType)
        {
            case 1:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_login(context) : _gotoURL);
                if(!f_setFor_AuthDevice_URL(_gotoURL,null, null,_doAuth)){ return ok; }
                break;
            case 2:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_membership(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
            case 3:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_personaldata(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
            case 4:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_activation(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
            case 6:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_collectbonus(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
            case 7:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_stores(context) : _gotoURL);
                if(!f_setFor_DirectURL(_gotoURL,null, null)) {
                    return ok;
                }
                break;
            case 8:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_deals(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
            case 9:
                _gotoURL = (_gotoURL == null ?
                        Common.config_URL_contactus(context) : _gotoURL);
                if(!f_setFor_AuthUser_URL(_gotoURL,null, null,_doAuth)) {
                    return ok;
                }
                break;
        }

        return true;
    }



}
