/*
 * Activity that shows a titled web-content screen and drives its content through a
 * task_CheckSyncWithWV. The public constructor sets up the login page with page type 1; the
 * protected one lets subclasses pass their own page type, title and icon. onCreate sets the
 * layout, right-to-left direction for Arabic, the custom action bar and the title. onResume starts
 * the task only when none is held, and onPause cancels it together with its inner load and
 * connection tasks and drops the reference, so each resume after a pause starts a fresh task.
 */
package life.a7la.a7lasale;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public class Login extends AppCompatActivity {
    //
    /*
    *
    * Variables - Web content
    * */
    private int int_PageType;
    /**
     * String and drawable resource IDs, read in onCreate for the title bar.
     */
    private int int_Title, int_Icon;
    /**
     * Null whenever no task is held; onResume and onPause rely on that to decide whether to create
     * or cancel one.
     */
    protected task_CheckSyncWithWV task_CheckSyncWithWV_1;
    //
    /*
    *
    * Constructor
    * */
    public Login() {
        //
        this(1, R.string.title_activity_login, R.drawable.ic_login_title);
    }

    // The other web-content screens: their page type, title and title icon
    protected Login(int _PageType, int _Title, int _Icon) {
        int_PageType = _PageType;
        int_Title = _Title;
        int_Icon = _Icon;
    }

    /*
    *
    * On Create...
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        //
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //
        if (getResources().getString(R.string.lang_Shortcut).equals("ar"))
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);
        //
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_plain);
        //
        getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        //
        TextView lbl__title = (TextView) findViewById(R.id.webcontent_lbl__title);
        lbl__title.setText(getResources().getString(int_Title));
        ImageView img__title = (ImageView) findViewById(R.id.webcontent_img__title);
        img__title.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), int_Icon, null)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        //
        if (task_CheckSyncWithWV_1 != null) {
            // The inner tasks are cancelled and nulled before the outer task is cancelled.
            if (task_CheckSyncWithWV_1.task_MainLoad_1 != null) {
                task_CheckSyncWithWV_1.task_MainLoad_1.cancel(false);
                task_CheckSyncWithWV_1.task_MainLoad_1 = null;
            }
            if (task_CheckSyncWithWV_1.task_CheckInternetConn_1 != null) {
                task_CheckSyncWithWV_1.task_CheckInternetConn_1.cancel(false);
                task_CheckSyncWithWV_1.task_CheckInternetConn_1 = null;
            }
            task_CheckSyncWithWV_1.cancel(true);
            task_CheckSyncWithWV_1 = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //
        if (task_CheckSyncWithWV_1 == null) {
            task_CheckSyncWithWV_1 = new task_CheckSyncWithWV(Login.this, getIntent(), int_PageType);
            task_CheckSyncWithWV_1.execute(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked and requestCode is ignored; a grant re-runs onResume,
        // which starts the task only if none is held.
        if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            onResume();
    }

    /**
     * Back first closes an open drawer, then steps back in the page's WebView if it has history,
     * and only then leaves the activity; each link in the chain is null-checked because the task
     * or its load may not exist yet.
     */
    @Override
    public void onBackPressed() {
        //
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        //
        if ((drawer != null) &&
                drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else if ((task_CheckSyncWithWV_1 != null) && ((task_CheckSyncWithWV_1.task_MainLoad_1 != null) && (task_CheckSyncWithWV_1.task_MainLoad_1.wv_Main != null)) && task_CheckSyncWithWV_1.task_MainLoad_1.wv_Main.canGoBack())
            task_CheckSyncWithWV_1.task_MainLoad_1.wv_Main.goBack();
        else
            super.onBackPressed();
    }
}
