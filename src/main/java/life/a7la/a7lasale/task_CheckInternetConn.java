/*
 * Watches network state for the web page and reloads the page when a connection comes back.
 * doInBackground starts a Timer that polls Common.checkConnection every 500 ms and publishes
 * progress only when the connected flag flips. onProgressUpdate then either hides the no-internet
 * view, shows the loading view and reloads through the shared task_MainLoad, or shows the
 * no-internet view. The two retry buttons run the same reload path without checking the network.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

// ====== | Internet Checker Before Loading | ======
class task_CheckInternetConn extends AsyncTask<Context, Integer, Void> {
    private Context context;
    private Activity activity;
    private RelativeLayout RL_Loading;
    private RelativeLayout RL_noInternet;
    private int  progress_status;

    /**
     * Last polled state, written on the Timer thread and read in onProgressUpdate. It starts
     * false, so a first poll that finds a connection publishes once and triggers a reload, while a
     * first poll that finds none publishes nothing.
     */
    private boolean bool_HasInternetConn;
    private boolean bool_webActionOnDevice;
    /**
     * Created in doInBackground and cancelled from its own TimerTask once this AsyncTask is
     * cancelled.
     */
    private Timer timer;

    // A reference of task load that will be used for action if internet is connected
    private task_MainLoad task_MainLoad_1;


    public task_CheckInternetConn(Context _Context, RelativeLayout _RL_Loading, RelativeLayout _RL_noInternet, task_MainLoad _task_MainLoad){
        this.context = _Context;
        this.activity = (Activity)this.context;
        this.RL_Loading = _RL_Loading;
        this.RL_noInternet = _RL_noInternet;
        this.task_MainLoad_1 = _task_MainLoad;

        //---- handling Error UI
        Button btn_1 = (Button)activity.findViewById(R.id.nointernet_btn__icon);
        // setOnClickListener replaces any earlier listener, so whichever object sets listeners on
        // these buttons last decides what they do.
        btn_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                f_reTry();
            }
        });
        Button btn_2 = (Button)activity.findViewById(R.id.nointernet_btn__txt);
        btn_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                f_reTry();
            }
        });
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress_status = 0;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // check the connection every 500 ms, until the task is cancelled, and publish only when its
        // state changes
        TimerTask task = new TimerTask() {
            @Override
            public void run(){
                // doInBackground returns right after scheduling, so cancel() is the only thing
                // that stops the polling; it takes effect at the next tick, within about 500 ms.
                if (isCancelled()) {
                    // the task was cancelled: stop checking
                    timer.cancel();
                    return;
                }
                if (Common.checkConnection(context)) {
                    if(!bool_HasInternetConn) {
                        bool_HasInternetConn = true;
                        // publishProgress moves the work to onProgressUpdate on the UI thread,
                        // where views and the WebView may be touched; the value passed is not
                        // read.
                        publishProgress(progress_status);
                    }
                } else {
                    if(bool_HasInternetConn) {
                        bool_HasInternetConn = false;
                        publishProgress(progress_status);
                    }
                }
            }

        };
        timer = new Timer();
        // With an initial delay of 0 the first check runs at once; at a fixed rate, late ticks are
        // caught up rather than skipped.
        timer.scheduleAtFixedRate(task, 0, 500);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // ============================================ Web internet conn connection check ============================================
        //=== Get connected or not
        if (bool_HasInternetConn) {
            f_DoOnReconnected();
        } else {
            // Only the no-internet view is shown here; the loading overlay is left as it was.
            Common.f_NoInternet_ShowHide(RL_noInternet, true);
        }

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    //------------------------ |START| Public Section |START| --------------------------
    public void f_set_bool_webActionOnDevice(boolean _bool_webActionOnDevice) {
        this.bool_webActionOnDevice = _bool_webActionOnDevice;
    }


    public void f_reTry(){
        // Does not check the connection itself; it runs the same reload as a detected reconnect.
        f_DoOnReconnected();
    }
    //------------------------ |END| Public Section |END| --------------------------




    //------------------------ |START| Private Section |START| --------------------------
    private void f_DoOnReconnected() {
        // show progress view
        Common.f_NoInternet_ShowHide(this.RL_noInternet, false);
        // The loading overlay is shown before the reload starts, so the page is covered while it
        // reloads.
        Common.f_Lodaing_ShowHide(this.RL_Loading,true);
        // reload the page
        task_MainLoad_1.f_reLoad();
    }
    //------------------------ |END| Private Section |END| --------------------------



}
