/*
 * Runs after the main WebView reaches an auth, sync, check-valid, continue or done URL, or needs a
 * fresh load, and decides what to sync and what the shared task_MainLoad loads next. DO_Back runs
 * off the UI thread: it checks the connection, runs a Data sync or clears Data_User flags for the
 * page type, then writes the next request into task_MainLoad. onPostExecute then runs DO_UI, which
 * loads that request, hides the overlay or restarts MainActivity. One URL condition gates both the
 * overlay and DO_Back, and it passes only while task_MainLoad.progress_status is 0.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import java.text.ParseException;
import java.util.Date;

/** Async task that loads URL, load UI  */
class task_DealWithWeb extends AsyncTask<Context, Integer, Void> {
    /**
     * Chooses the sync in DO_Back, the Data_User flag to clear and the page that
     * task_MainLoad.f_setFor_MainURL picks.
     */
    public int      int_PageType;
    /**
     * Starts false; if a caller sets it before execute, the overlay, the background work and a
     * load of the page type's default URL happen even when a page is already shown.
     */
    public boolean  bool_reLoad;
    public boolean  bool_hasContinue;
    /**
     * Captured in onPreExecute and tested by every Common.URL_is* check in DO_Back and DO_UI; null
     * or blank counts as needing a load.
     */
    public String   str_wv_URL;

    private int     progress_status;

    public Activity    activity;
    public Context context;
    public Intent intent;

    private Checks ref_Checks;
    private Data    ref_Data;
    private Data_App ref_Data_App;
    private Data_User ref_Data_User;
    private Data_Membership ref_Data_Membership;

    private RelativeLayout RL_Loading;
    private RelativeLayout RL_noInternet;

    /**
     * This task writes its request fields in DO_Back and starts its load in DO_UI, so both tasks
     * act on one WebView.
     */
    public task_MainLoad ref_task_MainLoad;

    /**
     * Added to the main request's body only on the reload or empty-URL path.
     */
    public  String  str_Params_Extra = "";
    private boolean bool_Success_Back;
    private boolean bool_Success_UI;

    public task_DealWithWeb(Context _Context, Intent _Intent, int _PageType, task_MainLoad _task_MainLoad){
        int_PageType = _PageType;
        context = _Context;
        intent = _Intent;
        activity = (Activity) context;

        RL_Loading = (RelativeLayout) activity.findViewById(R.id.webcontent_ui__loading);
        RL_noInternet = (RelativeLayout) activity.findViewById(R.id.webcontent_ui__nointernet);

        // True only when the isContinue extra is present and true.
        if(intent.hasExtra("isContinue") && intent.getBooleanExtra("isContinue",false)
                ){
            bool_hasContinue = true;
        }
        else{
            bool_hasContinue = false;
        }
        bool_reLoad = false;

        ref_Checks = new Checks(context);
        ref_Data = new Data(context);
        ref_Data_App = new Data_App(context);
        ref_Data_User = new Data_User(context);
        ref_Data_Membership = new Data_Membership(context);

        ref_task_MainLoad = _task_MainLoad;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        str_wv_URL = ref_task_MainLoad.f_Get_LoadedURL();
        // The same test as in DO_Back, so the overlay appears only when the main task is idle and
        // there is a load or sync to do.
        if(ref_task_MainLoad != null && ref_task_MainLoad.progress_status == 0
                && (str_wv_URL==null || str_wv_URL.trim().isEmpty()
                || bool_reLoad
                || Common.URL_isAuthRequest(str_wv_URL) || Common.URL_isSyncRequest(str_wv_URL)
                || Common.URL_isCheckValidRequest(str_wv_URL) || Common.URL_isContinueRequest(str_wv_URL)
                || Common.URL_isDoneRequest(str_wv_URL)
        )){
            Common.f_Lodaing_ShowHide(RL_Loading,true);
        }
    }

    @Override
    protected Void doInBackground(Context... _Context ){
        // Kept in a field because onPostExecute gets no result value, the result type being Void.
        bool_Success_Back = DO_Back();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);

        // When GoTo_Must with true returns true, neither the error view nor DO_UI runs.
        if(!Common.GoTo_Must(context, int_PageType, true)) {
            // A false DO_Back means no connection, a failed sync or a failed request set-up; all
            // three lead to the no-internet view.
            if (!bool_Success_Back) {
                doErr_noInternet();
            }
            else {
                bool_Success_UI = DO_UI();
            }
        }
    }


    protected boolean DO_Back()
    {
        // Each early return leaves this false; the method reaches true only at its end, which
        // includes the case where the outer test fails and nothing is done.
        boolean ok = false;

        if (
            ref_task_MainLoad != null && ref_task_MainLoad.progress_status == 0
        &&
            (str_wv_URL==null || str_wv_URL.trim().isEmpty()
            || bool_reLoad
            || Common.URL_isAuthRequest(str_wv_URL)
            || Common.URL_isSyncRequest(str_wv_URL)
            || Common.URL_isCheckValidRequest(str_wv_URL)
            || Common.URL_isContinueRequest(str_wv_URL)
            || Common.URL_isDoneRequest(str_wv_URL)
            )
        ){

            // check Internet Connection
            if(!Common.checkConnection(context)){ return ok; };

            // If GoTo_Must returns true, the syncs and flag changes are skipped, but the request
            // set-up further down still runs.
            if(!Common.GoTo_Must(context, int_PageType, false)){

                // Auth URLs skip the syncs and flag changes and go straight to the request set-up
                // with doAuth 1.
                if(!Common.URL_isAuthRequest(str_wv_URL))
                {
                    if(Common.URL_isCheckValidRequest(str_wv_URL))
                    {
                        // new Data Sync
                        if(!ref_Data.f_Sync_CheckValid()){ return ok; }
                    }
                    else if(Common.URL_isSyncRequest(str_wv_URL))
                    {
                        // Type 2 syncs memberships, 4 syncs activation and every other type the
                        // basic data; a false result or a ParseException returns false.
                        if(int_PageType == 2)
                        {
                            // new Data Sync
                            try {
                                if(!ref_Data.f_sync_Memberships()){ return ok; }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return ok;
                            }
                        }
                        else if(int_PageType == 4)
                        {
                            // new Data Sync
                            if(!ref_Data.f_sync_Activation()){ return ok; }
                        }
                        else
                        {
                            // new Data Sync
                            if(!ref_Data.f_Sync_Basic()){ return ok; }

                        }
                    }

                    // Clears the Data_User flag tied to the current page type; page types other
                    // than 1, 2, 3, 4 and 6 have no flag to clear.
                    if(Common.URL_isContinueRequest(str_wv_URL) || Common.URL_isDoneRequest(str_wv_URL))
                    {
                        switch (int_PageType)
                        {
                            case 1: // LOGIN
                                ref_Data_User.save_HasInComp_Log(false);
                                break;
                            case 2: // MEMBERSHIP
                                ref_Data_User.save_HasInComp_Mem(false);
                                break;
                            case 3: // PERSONAL DATA
                                ref_Data_User.save_HasInComp_PD(false);
                                break;
                            case 4: // ACTIVATION
                                ref_Data_User.save_HasInComp_Act(false);
                                break;
                            case 6: // COLLECT BONUS
                                ref_Data_User.save_NeedCollectBonus(false);
                                break;
                            default:
                                break;
                        }
                    }
                    if(int_PageType == 1 && Common.URL_isContinueRequest(str_wv_URL)){
                        ref_Data_User.f_Init_User();
                    }
                    if(int_PageType == 4 && Common.URL_isDoneRequest(str_wv_URL)){
                        try {
                            // The expiry is Common.Today_On() moved by ActivationPeriod() through
                            // Common.Date_addDays, formatted with Common.datetimeFormat.
                            ref_Data_User.save_ActivationExprOn(Common.
                                    datetimeFormat.format(Common.Date_addDays(Common.Today_On(), ref_Data_App.ActivationPeriod())));
                            ref_Data_App.save_Initialized(true);
                            // A recorded track error leads to a membership sync and a new
                            // TrackOnAt time, then the error flag is cleared; the result of that
                            // sync is not checked.
                            if(ref_Data_User.HasTrackOnAtErr()){
                                ref_Data.f_sync_Memberships();
                                ref_Data_User.save_TrackOnAt(Common.
                                        datetimeFormat.format(new Date()));
                                ref_Data_User.save_HasTrackOnAtErr(false);
                            }
                        } catch (ParseException e) {
                            // This is only logged, so DO_Back goes on and can still return true.
                            e.printStackTrace();
                        }
                    }

                    if(Common.URL_isContinueRequest(str_wv_URL)) {
                        try {
                            Checks ref_Check = new Checks(context);
                            ref_Check.check_FLY();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }


            // Sync and check-valid pages load their decoded retURL parameter with doAuth 0.
            if(Common.URL_isSyncRequest(str_wv_URL) || Common.URL_isCheckValidRequest(str_wv_URL))
            {
                if(!ref_task_MainLoad.f_setFor_MainURL(
                        int_PageType, Common.URL_Decode(Common.URL_Get_retURL(str_wv_URL))
                        , 0))
                { return ok; }

            }
            else if(Common.URL_isAuthRequest(str_wv_URL)){
                // Auth pages forward their decoded retURL with doAuth 1; continue and done URLs
                // prepare no new request.
                if(!ref_task_MainLoad.f_setFor_MainURL(
                        int_PageType, Common.URL_Decode(Common.URL_Get_retURL(str_wv_URL))
                        , 1))
                { return ok; }
            }
            else if(bool_reLoad || str_wv_URL == null || str_wv_URL.trim().isEmpty()){
                if(!ref_task_MainLoad.f_setFor_MainURL
                        (int_PageType, null, 0))
                { return ok; }

                // Must come after f_setFor_MainURL, because that call resets the body and would
                // drop anything added earlier.
                if(str_Params_Extra != null && !str_Params_Extra.trim().isEmpty()){
                    ref_task_MainLoad.f_Post_Add(str_Params_Extra);
                }
            }

        }

        ok = true;
        return ok;
    }



    /**
     * Picks one action by URL type, checking continue, then done, then the request-loading cases.
     */
    protected boolean DO_UI()
    {
        if(Common.URL_isContinueRequest(str_wv_URL)) {
            // Moves to a new MainActivity and finishes this one, unless GoTo_Must with true
            // returns true.
            if(!Common.GoTo_Must(context, int_PageType, true)){
                Intent i = new Intent(context, MainActivity.class);
                context.startActivity(i);

                activity.finish();
            }
        }
        else if(Common.URL_isDoneRequest(str_wv_URL)){
            Common.f_Lodaing_ShowHide(RL_Loading,false);
        }
        else if (Common.URL_isSyncRequest(str_wv_URL)
                || Common.URL_isCheckValidRequest(str_wv_URL) || Common.URL_isAuthRequest(str_wv_URL)
                || bool_reLoad || str_wv_URL == null || str_wv_URL.trim().isEmpty()) {
            try{
                // Loads the request DO_Back prepared; any exception is swallowed, and the method
                // still returns true.
                ref_task_MainLoad.Execute();
            }
            catch (Exception e) {
                // nothing
            }
        }
        return true;
    }

    /**
     * Used whenever DO_Back fails, replacing the loading overlay with the no-internet view.
     */
    protected void doErr_noInternet(){
        /*******              SHOW / HIDE NO INTERNET & LOADING         *******/
        Common.f_NoInternet_ShowHide(RL_noInternet,true);
        Common.f_Lodaing_ShowHide(RL_Loading,false);
    }

    public  task_MainLoad   f_Get_task_MainLoad(){
        return  ref_task_MainLoad;
    }

}
