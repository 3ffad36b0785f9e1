/*
 * Builds and wires the tasks that load web content for one page type. The constructor creates a
 * task_MainLoad and a task_DealWithWeb for the same intent, passes the continuation flag to both,
 * and gives the main-load task and its WebView client a reference to the web-dealing task.
 * Executing this task does no background work: onPostExecute copies the reload flag and the extra
 * parameters into task_DealWithWeb and runs it. The no-internet buttons call onRetryInternet,
 * which either reloads the page already in the WebView or runs a fresh copy of task_DealWithWeb.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

// ====== | Prepares the main load and the web dealing tasks, and handles retrying without internet | ======
class task_CheckSyncWithWV extends AsyncTask<Context, Integer, Void> {

    // general variables
    // Info from system
    public Context context;

    // Info from system
    public Activity activity;
    public Intent intent;
    private RelativeLayout RL_Loading;
    private RelativeLayout RL_noInternet;
    private int  progress_status;

    // Process flow flags
    private boolean bool_Locked;
    private boolean bool_DoneDone;

    public boolean bool_MainDone;
    // flag if the main page needs to be reloaded
    public boolean bool_NeedReloadMain;
    public boolean bool_hasContinue;
    /**
     * Page type handed to task_DealWithWeb in the constructor.
     */
    public int int_PageType;
    /**
     * Copied into task_DealWithWeb in onPostExecute, so it only takes effect if set before
     * execute.
     */
    public String str_Params_Extra = "";

    public task_DealWithWeb task_DealWithWeb_1;
    // A reference of task load that will be used for action if internet is connected
    public task_MainLoad task_MainLoad_1;
    public task_CheckInternetConn task_CheckInternetConn_1;

    // References from other classes
    private Checks ref_Checks;
    private Data_App ref_Data_App;
    private Data_User ref_Data_User;
    private Data_Membership ref_Data_Membership;
    protected boolean bool_webActionOnDevice;



    public task_CheckSyncWithWV(Context _Context, Intent _Intent, int _iPageType) {
        // ==========  Setup Activity Elements like labels and images ===============
        // define the global values
        this.int_PageType = _iPageType;
        this.context = _Context;
        this.intent = _Intent;
        // get the activity from the context
        this.activity = (Activity)this.context;
        //Get UI elements for using
        this.RL_Loading = (RelativeLayout) this.activity.findViewById(R.id.webcontent_ui__loading);
        // Both views must exist in the activity layout; they are shared with task_MainLoad, which
        // receives them below.
        this.RL_noInternet = (RelativeLayout) this.activity.findViewById(R.id.webcontent_ui__nointernet);
        // get indicator for its ready to continue to the main
        if ((this.intent.hasExtra("isContinue")) && this.intent.getBooleanExtra("isContinue",false)) {
            // True only when the intent carries isContinue set to true; a missing extra gives
            // false.
            this.bool_hasContinue = true;
        } else {
            this.bool_hasContinue = false;
        }
        //Set value for device support web action
        this.bool_webActionOnDevice = true;
        this.bool_MainDone = false;
        this.bool_NeedReloadMain = false;
        //Get the local database data refrences
        this.ref_Checks = new Checks(this.context);
        this.ref_Data_App = new Data_App(this.context);
        this.ref_Data_User = new Data_User(this.context);
        this.ref_Data_Membership = new Data_Membership(this.context);
        // prepare the task main load instant
        this.task_MainLoad_1 = new task_MainLoad(this.context,this.intent, this.bool_hasContinue, RL_Loading, RL_noInternet);
        // prepare the task deal with web instant
        this.task_DealWithWeb_1 = new task_DealWithWeb(this.context, this.intent, this.int_PageType, this.task_MainLoad_1);
        // passing the need status for the task deal with web
        this.task_DealWithWeb_1.bool_hasContinue = this.bool_hasContinue;
        // Pass task deal with web as a reference to the task main load and its web view client
        this.task_MainLoad_1.ref_task_DealWithWeb = this.task_DealWithWeb_1;
        // Both the task and its WebView client need the reference, so it is set on each once
        // task_DealWithWeb exists.
        this.task_MainLoad_1.wvc_Main.ref_task_DealWithWeb = this.task_DealWithWeb_1;


        //---- handling Error UI
        Button btn_1 = (Button)activity.findViewById(R.id.nointernet_btn__icon);
        // These listeners replace any set earlier on the same buttons and are replaced by any set
        // later.
        btn_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRetryInternet();
            }
        });
        Button btn_2 = (Button)activity.findViewById(R.id.nointernet_btn__txt);
        btn_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRetryInternet();
            }
        });
        // ==========  Setup Activity Elements like labels and images ==============
    }

    protected void onRetryInternet(){
        // Still offline means the no-internet view stays up and the loading view is hidden.
        if (Common.checkConnection(this.context)) {
            // hide the no internet view and show loading view
            Common.f_Lodaing_ShowHide(this.RL_Loading, true);
            // If the WebView already has a URL it is simply reloaded. Otherwise no page has loaded
            // yet and the whole web-dealing sequence starts again; because an AsyncTask instance
            // runs only once, it runs a copy from Common.task_DealWithWeb_copy rather than
            // task_DealWithWeb_1 itself.
            Common.f_NoInternet_ShowHide(this.RL_noInternet, false);

            // check which task need to be started again
            if (!((this.task_MainLoad_1.f_Get_LoadedURL() == null) || this.task_MainLoad_1.f_Get_LoadedURL().trim().isEmpty())) {
                // Reload the already loaded URL
                this.task_MainLoad_1.f_reLoad();
            } else {
                // Execute the multi posts web content load
                Common.task_DealWithWeb_copy(this.task_DealWithWeb_1).execute(this.context);
            }
        } else {
            doErr_noInternet();
        }
    }

    protected void doErr_noInternet() {
        Common.f_NoInternet_ShowHide(this.RL_noInternet, true);
        Common.f_Lodaing_ShowHide(this.RL_Loading, false);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress_status = 0;
        bool_Locked = false;
        bool_DoneDone = false;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Nothing runs in the background; execute only leads to onPostExecute on the UI thread.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        // The flags are copied just before the run, so task_DealWithWeb sees whatever values were
        // set on this task after its constructor and before execute.
        super.onPostExecute(result);
        // pass the flag for determine if its need to reLoad the main page
        task_DealWithWeb_1.bool_reLoad = bool_NeedReloadMain;
        // pass extra values to create additional post calls
        task_DealWithWeb_1.str_Params_Extra = str_Params_Extra;
        // Execute the multi posts web content load
        task_DealWithWeb_1.execute(this.context);
    }

    //------------------------ |START| Public Section |START| --------------------------
    public task_MainLoad f_Get_task_MainLoad() {
        // Gives callers the same task_MainLoad that the WebView client was wired with, for reloads
        // and back navigation.
        return this.task_MainLoad_1;
    }
    //------------------------ |END| Public Section |END| --------------------------

}
