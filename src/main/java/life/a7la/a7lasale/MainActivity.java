/*
 * Shows the sales card screen: the member's card with country, name, account number, expiry date
 * and per-tier blocks, a validation code that changes once a day, a clock that ticks every second,
 * and a lock overlay that covers the card when the user's state needs action. onCreate wires the
 * drawer, the action bar and the taps, starts two services and starts a one-second Clock task.
 * Each onResume starts a new salescard_Checks task that runs the full checks at once and then
 * every five minutes, and onPause cancels it. Each check pass calls f_CheckDo_Lock, which finds
 * the first failing condition, stores its code in int_Err_code and shows the lock; only when
 * nothing fails does f_setCardData fill the card. The lock's buttons call dealWithErrAction, which
 * maps the stored code to the screen or web page that resolves it.
 */
package life.a7la.a7lasale;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Context _context;

    /**
     * Started once in onCreate; it and its Timer are cancelled in onDestroy.
     */
    Clock Clock_1;
    /**
     * Replaced by a new task on every onResume and cancelled in onPause, so at most one checks
     * timer runs while the screen is in front.
     */
    salescard_Checks salescard_Checks_1;
    /**
     * Lock reason written by the last f_CheckDo_Lock pass that showed the lock: 1 login, 2
     * membership, 3 personal info, 4 activation, 5 app upgrade, 6 prevented app, 7 track error. It
     * stays 0 until a lock is first shown, and dealWithErrAction does nothing for 0.
     */
    int int_Err_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Above API 10, a thread policy that permits everything is installed for this thread, so
        // StrictMode raises no violation for disk or network work done here, including the checks
        // that onProgressUpdate runs on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Both services are started on every onCreate; starting a service that is already running
        // only delivers another start request to it.
        startService(new Intent(this, PeriodicShort.class));
        startService(new Intent(this, PeriodicLong.class));

        _context = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's home icon; syncState after the listener is
        // set makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle_1 = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle_1);
        toggle_1.syncState();

        NavigationView navigationView_1 = (NavigationView) findViewById(R.id.nav_view);
        navigationView_1.setNavigationItemSelectedListener(this);

        // Opens the store code entry screen with Type 1 and request code 1; the code it returns is
        // shown by onActivityResult.
        ImageButton btn_store_add = (ImageButton) findViewById(R.id.salescard_btn__enter_store_code);
        btn_store_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_EnterStoreCode();
            }
        });

        // The flag and the country name both open the country picker, which opens only when the
        // user holds memberships in more than one country; f_setCardData may later replace both
        // listeners.
        ImageButton salescard_img__country_flag = (ImageButton) findViewById(R.id.salescard_img__country_flag);
        salescard_img__country_flag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_SelectCountry();
            }
        });

        TextView salescard_txt__country_Name = (TextView) findViewById(R.id.salescard_txt__country_Name);
        salescard_txt__country_Name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_SelectCountry();
            }
        });

        // Layout direction uses a lower-cased compare, so "AR" also turns the window
        // right-to-left, while the action bar layout below is chosen by an exact match on "ar".
        if (getResources().getString(R.string.lang_Shortcut).toLowerCase().equals("ar")) {
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);
        }

        // Setting the options to DISPLAY_SHOW_CUSTOM alone turns off the title and home parts, so
        // the bar shows only the custom view set below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The right-to-left action bar layout is used only from API 17, the level that added
        // layout direction support; older devices always get the left-to-right layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getString(R.string.lang_Shortcut).equals("ar")) {
                getSupportActionBar().setCustomView(R.layout.action_bar__rtl);
            } else {
                getSupportActionBar().setCustomView(R.layout.action_bar__ltr);
            }
        } else {
            getSupportActionBar().setCustomView(R.layout.action_bar__ltr);
        }

        getWindow().setBackgroundDrawableResource(R.drawable.bg_card);

        try {
            // A ParseException from the header data is printed and onCreate goes on, so a bad
            // stored value leaves the drawer header partly filled instead of stopping the screen.
            Common.f_SetMenuHeaderData(this);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Marks the first drawer item as the current screen.
        navigationView_1.getMenu().getItem(0).setChecked(true);

        // The clock is started once per activity instance and is not cancelled in onPause, unlike
        // the checks task; onDestroy stops it.
        Clock_1 = new Clock();
        Clock_1.context = this;
        Clock_1.execute(this);

        // The three tabs open the stores, memberships and contact screens, all with request code
        // 1.
        LinearLayout salescard_tab_stores = (LinearLayout) findViewById(R.id.salescard_tab_stores);
        salescard_tab_stores.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_Stores();
            }
        });

        LinearLayout salescard_tab_memberships = (LinearLayout) findViewById(R.id.salescard_tab_memberships);
        salescard_tab_memberships.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_memberships();
            }
        });

        LinearLayout salescard_tab_contactus = (LinearLayout) findViewById(R.id.salescard_tab_contactus);
        salescard_tab_contactus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f_Open_ContactUs();
            }
        });
    }

    /**
     * Walks every nested ViewGroup below parent depth first, from the last child to the first;
     * children that are not groups are passed over.
     */
    public void recursiveLoopChildren(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup) child);
            }
        }
    }

    /**
     * Every launch in this class uses request code 1, so onActivityResult treats a RESULT_OK from
     * any of these screens as a store code reply.
     */
    protected void f_Open_EnterStoreCode(){
        Intent intent = new Intent(getApplicationContext(), enter_store_code.class);
        intent.putExtra("Type", 1);
        startActivityForResult(intent, 1);
    }

    protected void f_Open_Stores(){
        Intent intent = new Intent(getApplicationContext(), Stores.class);

        startActivityForResult(intent, 1);
    }

    protected void f_Open_memberships(){
        Intent intent = new Intent(getApplicationContext(), Membership.class);

        startActivityForResult(intent, 1);
    }

    protected void f_Open_Activation(){
        Intent intent = new Intent(getApplicationContext(), Activation.class);

        startActivityForResult(intent, 1);
    }

    protected void f_Open_ContactUs(){
        Intent intent = new Intent(getApplicationContext(), ContactUs.class);

        startActivityForResult(intent, 1);
    }

    /**
     * Reads the list of membership countries each time; the picker opens only for two or more, so
     * with a length of 1 or 0 the call does nothing. The checks pass also calls this when no
     * current country is set.
     */
    protected void f_Open_SelectCountry(){

        Data_Membership dataMembership_1 = new Data_Membership(this);
        String[] arr_str_Country_Mem = dataMembership_1.Countries_arr();

        if (arr_str_Country_Mem.length > 1) {
            Intent intent = new Intent(getApplicationContext(), SelectCountry.class);
            startActivity(intent);
        }
    }

    /**
     * Relies on onResume having already created the checks task. Cancelling it and its timer stops
     * further progress updates, so no checks run while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        salescard_Checks_1.cancel(true);
        salescard_Checks_1.timer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Both the task and its Timer are stopped: the Timer thread keeps calling publishProgress
        // on its own, and AsyncTask drops those calls only once the task is cancelled.
        Clock_1.cancel(true);
        Clock_1.timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The loading overlay is hidden first; the new task's onPreExecute shows it again at once,
        // and the first check pass hides it unless Common.GoTo_Must returns true.
        Common.f_Lodaing_ShowHide((RelativeLayout) findViewById(R.id.salescard_ui__loading), false);

        // A new task is built on each resume because an AsyncTask instance can be executed only
        // once; the one cancelled in onPause cannot be restarted.
        salescard_Checks_1 = new salescard_Checks();
        salescard_Checks_1.context = this;
        salescard_Checks_1.execute(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled. String.valueOf turns a missing
        // "store_code" extra into the text "null", which is then passed on to the secret code
        // lookup.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                TextView salescard_txt__store_code = (TextView) findViewById(R.id.salescard_txt__store_code);
                salescard_txt__store_code.setText(String.valueOf(data.getStringExtra("store_code")));

                TextView salescard_txt__store_secret = (TextView) findViewById(R.id.salescard_txt__store_secret);
                // Any RuntimeException from the lookup or the cast to String empties the secret text,
                // so no previous store's secret code stays beside the new code.
                try {
                    salescard_txt__store_secret.setText(new StoreCode(this).Get_SecretCode((String) salescard_txt__store_code.getText()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    salescard_txt__store_secret.setText("");
                }
            }
        }

        // super is called after the local handling for every request code, so any other result
        // still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The language value is trimmed before comparing. The drawer is at the START edge, which
        // right-to-left Arabic lays out on the right. Back closes the drawer first and leaves the
        // screen only if the drawer is already closed.
        if (getString(R.string.lang_Shortcut).trim().equals("ar")) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        } else {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so this activity adds no option items to the
        // toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (item != null) {
            switch (item.getItemId()) {
                // The home item toggles the drawer at the RIGHT edge: open closes it, closed opens
                // it; super is called after the switch in every case.
                case android.R.id.home:
                    if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                        drawer.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawer.openDrawer(Gravity.RIGHT);
                    }
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The drawer is closed before the selection is passed on, so it slides shut even if
        // Common.menuSelectionChanged starts another screen; returning true marks the tapped item
        // as selected whatever that call returns.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        if (Common.menuSelectionChanged(id, this, this)) {
        }

        return true;
    }

    /**
     * Fills the card from stored user and membership data for the current membership country; with
     * a blank country nothing changes. The stored expiry is parsed with Common.dateFormat and
     * shown with Common.dateFormat_show; a ParseException there leaves the lines after it undone,
     * reaches the checks pass, and is printed there.
     */
    private void f_setCardData() throws ParseException {
        Data_User dataUser_1 = new Data_User(this);
        Data_Membership dataMembership_1 = new Data_Membership(this);
        Checks checks_1 = new Checks(this);

        String str_Country_Curr = dataUser_1.CurrMemCntry();

        // Resource names come from the lower-cased country value: "AB" looks up drawable "flag_ab"
        // and string "country_ab".
        if (! str_Country_Curr.trim().isEmpty()) {
            ((ImageView) findViewById(R.id.salescard_img__country_flag)).setImageDrawable(Common.getDrawableResourceByName(this, "flag_" + str_Country_Curr.toLowerCase()));
            ((TextView) findViewById(R.id.salescard_txt__country_Name)).setText(Common.getStringResourceByName(this, "country_" + str_Country_Curr.toLowerCase()));

            ((TextView) findViewById(R.id.salescard_txt__Name)).setText(dataUser_1.Name());
            ((TextView) findViewById(R.id.salescard_txt__number)).setText(String.valueOf(dataUser_1.AccountID()));

            ((TextView) findViewById(R.id.salescard_txt__expiration_date)).setText(Common.dateFormat_show.format(Common.dateFormat.parse(dataMembership_1.Country_ExprOn(str_Country_Curr.toLowerCase()))));

            // With more than one country, the flag and name listeners from onCreate are replaced
            // by ones that start the picker from the base context. NEW_TASK lets a context that is
            // not an activity start it, and CLEAR_TASK clears the existing task, this screen
            // included. With one country the onCreate listeners stay, and they do nothing.
            String[] arr_str_Country_Mem = dataMembership_1.Countries_arr();
            if (arr_str_Country_Mem.length > 1) {
                ((ImageView) findViewById(R.id.salescard_img__country_flag)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getBaseContext(), SelectCountry.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getBaseContext().startActivity(i);
                    }
                });

                ((TextView) findViewById(R.id.salescard_txt__country_Name)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getBaseContext(), SelectCountry.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getBaseContext().startActivity(i);
                    }
                });
            }

            // Each tier block, parts "1", "2" and "3" for the bronze, silver and gold views, is
            // hidden when that part exists and has not expired, and shown otherwise. For example,
            // an expired part "2" leaves the silver block visible.
            if ((checks_1.Membership_Part_Exist(str_Country_Curr, "1")) && (! checks_1.Membership_Part_checkExpired(str_Country_Curr, "1"))) {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_bronze_block)).setVisibility(View.INVISIBLE);
            } else {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_bronze_block)).setVisibility(View.VISIBLE);
            }
            if ((checks_1.Membership_Part_Exist(str_Country_Curr, "2")) && (! checks_1.Membership_Part_checkExpired(str_Country_Curr, "2"))) {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_silver_block)).setVisibility(View.INVISIBLE);
            } else {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_silver_block)).setVisibility(View.VISIBLE);
            }
            if ((checks_1.Membership_Part_Exist(str_Country_Curr, "3")) && (! checks_1.Membership_Part_checkExpired(str_Country_Curr, "3"))) {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_gold_block)).setVisibility(View.INVISIBLE);
            } else {
                ((RelativeLayout) findViewById(R.id.salescard_ui__mem_gold_block)).setVisibility(View.VISIBLE);
            }

        }
    }

    private void f_setStoreCode(){
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the lock overlay keeps its place in the layout.
     */
    private void f_Lock_Visible(boolean _Visible) {
        RelativeLayout RL_Lock = (RelativeLayout) findViewById(R.id.salescard_ui__lock);
        if (_Visible) {
            RL_Lock.setVisibility(View.VISIBLE);
        } else {
            RL_Lock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tests conditions in a fixed order and acts only on the first that holds: no user ID,
     * membership needed or all parts expired, info update, activation, clone found, tracking
     * stopped, app upgrade, prevented app installed, tracking error. Each branch sets the lock
     * title, description, icon and button text, stores int_Err_code, binds both buttons to
     * dealWithErrAction and shows the lock. It returns true then, and false only when none holds,
     * after hiding the lock. Changing the order changes which message wins when several hold at
     * once.
     */
    private boolean f_CheckDo_Lock() throws ParseException {
        boolean isLocked = true;

        Data_User data_user = new Data_User(this);

        Checks checks = new Checks(this);

        TextView txt_Title = (TextView) findViewById(R.id.salescard_lock_txt__title);
        TextView txt_Description = (TextView) findViewById(R.id.salescard_lock_txt__description);

        Button btn_Action_icon = (Button) findViewById(R.id.salescard_lock_btn_icon__goto);
        Button btn_Action_txt = (Button) findViewById(R.id.salescard_lock_btn_txt__goto);

        // An ID of zero or less means no logged-in user; this is tested first, so it wins over
        // every other condition.
        if ( data_user.ID() <= 0) {
            txt_Title.setText(getString(R.string.notify_User_Needed_Title));
            txt_Description.setText(getString(R.string.notify_User_Needed_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_login_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_need_login));
            int_Err_code = 1;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (
            (data_user.NeedMembership())
                || (checks.Membership_Parts_checkExpired_All(new Data_User(this).CurrMemCntry()))
            ) {

            // Reached when membership is flagged as needed, or when every membership part in the
            // current country has expired.
            txt_Title.setText(getString(R.string.notify_Membership_Expired_Post_Title));
            txt_Description.setText(getString(R.string.notify_Membership_Expired_Post_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_membership_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_membership_expired));
            int_Err_code = 2;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (data_user.NeedUpdateInfo()) {
            txt_Title.setText(getString(R.string.notify_PersonalData_NeedUpdate_Title));
            txt_Description.setText(getString(R.string.notify_PersonalData_NeedUpdate_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_personalinfo_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_update_info));
            int_Err_code = 3;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (data_user.NeedActivation()) {
            txt_Title.setText(getString(R.string.notify_Activation_Expired_Post_Title));
            txt_Description.setText(getString(R.string.notify_Activation_Expired_Post_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_activation_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_need_activation));
            int_Err_code = 4;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (checks.isClonned()) {
            // Saving the need-activation flag makes later passes stop at the NeedActivation branch
            // above, which shows the same message and code 4.
            data_user.save_NeedActivation(true);

            txt_Title.setText(getString(R.string.notify_Activation_Expired_Post_Title));
            txt_Description.setText(getString(R.string.notify_Activation_Expired_Post_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_activation_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_need_activation));
            int_Err_code = 4;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (checks.TrackOnAt_checkStopped()) {
            // As with the clone branch, the saved flag sends later passes to the NeedActivation
            // branch, so this check decides the lock only on the pass that first finds it.
            data_user.save_NeedActivation(true);

            txt_Title.setText(getString(R.string.notify_Activation_Expired_Post_Title));
            txt_Description.setText(getString(R.string.notify_Activation_Expired_Post_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_activation_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_need_activation));
            int_Err_code = 4;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (data_user.NeedAppUpgrade()) {
            txt_Title.setText(getString(R.string.notify_NeedUpgrade_Title));
            txt_Description.setText(getString(R.string.notify_NeedUpgrade_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_upgrade_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_upgrade_app));
            int_Err_code = 5;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else if (data_user.HasPrevApps()) {
            // Each returned entry is split on "‡": field 1 replaces X1X in the title and the
            // description, and dealWithErrAction later uses field 3 as the web address. Only the
            // first entry is shown.
            String[] arr_PrevApps = checks.PrevApps_checkInstalled(null);
            if (arr_PrevApps.length > 0) {
                txt_Title.setText(getString(R.string.notify_PreventedApp_Installed_Title).replace("X1X", arr_PrevApps[0].split("‡")[1]));
                txt_Description.setText(getString(R.string.notify_PreventedApp_Installed_Description).replace("X1X", arr_PrevApps[0].split("‡")[1]));
                btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_prevapp_24dp, null));
                btn_Action_txt.setText(getString(R.string.err_btn_prevapps));
                int_Err_code = 6;
                btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dealWithErrAction();
                    }
                });
                btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dealWithErrAction();
                    }
                });

                f_Lock_Visible(true);
            } else {
                // When prevented apps are flagged but none is installed, the track error test is
                // repeated here, because taking this branch skips the later HasTrackOnAtErr branch
                // of the chain.
                if (data_user.HasTrackOnAtErr()) {
                    txt_Title.setText(getString(R.string.notify_TrackOnAt_Error_Title));
                    txt_Description.setText(getString(R.string.notify_TrackOnAt_Error_Description));
                    btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_set_date_24dp_w, null));
                    btn_Action_txt.setText(getString(R.string.err_btn_trackerr));
                    int_Err_code = 7;
                    btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dealWithErrAction();
                        }
                    });
                    btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dealWithErrAction();
                        }
                    });

                    f_Lock_Visible(true);
                } else {
                    // Reached only when every test in the chain has failed, so the card is filled
                    // after this pass.
                    f_Lock_Visible(false);
                    isLocked = false;
                }
            }
        } else if (data_user.HasTrackOnAtErr()) {
            txt_Title.setText(getString(R.string.notify_TrackOnAt_Error_Title));
            txt_Description.setText(getString(R.string.notify_TrackOnAt_Error_Description));
            btn_Action_icon.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_set_date_24dp_w, null));
            btn_Action_txt.setText(getString(R.string.err_btn_trackerr));
            int_Err_code = 7;
            btn_Action_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });
            btn_Action_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dealWithErrAction();
                }
            });

            f_Lock_Visible(true);
        } else {
            f_Lock_Visible(false);
            isLocked = false;
        }

        return isLocked;
    }

    /**
     * Codes 1 to 4 and 7 each pick a screen, which is started with isContinue set to true. Codes 5
     * and 6 open a web address at once, with no extra. 0 or any other code does nothing.
     */
    public void dealWithErrAction() {
        Intent intent = null;
        switch (int_Err_code) {
            case 1:
                intent = new Intent(getApplicationContext(), Login.class);
                break;
            case 2:
                intent = new Intent(getApplicationContext(), Membership.class);
                break;
            case 3:
                intent = new Intent(getApplicationContext(), PersonalInfo.class);
                break;
            case 4:
                intent = new Intent(getApplicationContext(), Activation.class);
                break;
            case 5:
                Uri uri = Uri.parse("http://" + getString(R.string.url_a7laSale_app));
                Intent intent_web = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent_web);
                break;
            case 6:
                // The list is read again at tap time; if no listed app is still installed, nothing
                // opens.
                String[] arr_PrevApps = new Checks(this).PrevApps_checkInstalled(null);
                if (arr_PrevApps.length > 0) {
                    Uri uri_1 = Uri.parse("http://" + arr_PrevApps[0].split("‡")[3]);
                    Intent intent_1 = new Intent(Intent.ACTION_VIEW, uri_1);
                    startActivity(intent_1);
                }
                break;
            case 7:
                intent = new Intent(getApplicationContext(), Activation.class);
                break;
            default:
                break;
        }

        if (intent != null) {
            intent.putExtra("isContinue", true);
            startActivity(intent);
        }
    }

    /**
     * Runs the checks on the main thread. doInBackground only starts a Timer whose task calls
     * publishProgress at once and then every 300000 ms (five minutes), and each call runs
     * onProgressUpdate on the UI thread. The field initializers call findViewById, so the task has
     * to be built after setContentView.
     */
    private class salescard_Checks extends AsyncTask<Context, Integer, Void> {

        final RelativeLayout ui_Lock = (RelativeLayout) findViewById(R.id.salescard_ui__lock);
        final RelativeLayout ui_Loading = (RelativeLayout) findViewById(R.id.salescard_ui__loading);
        /**
         * Starts as the application context; onResume sets it to the activity before execute.
         */
        private Context context = getApplicationContext();
        final Timer timer = new Timer();

        Checks ref_Checks = new Checks(getApplicationContext());

        /**
         * Passed through publishProgress only; onProgressUpdate does not read the value.
         */
        int progress_status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_status = 0;

            // The loading overlay shows from the start of the task until the first pass hides it.
            Common.f_Lodaing_ShowHide(ui_Loading, true);
        }

        @Override
        protected Void doInBackground(Context... _Context) {

            TimerTask Task_1 = new TimerTask() {
                @Override
                public void run() {
                    publishProgress(progress_status);
                }
            };

            // Fixed-rate scheduling times each run from the first start, not from the end of the
            // previous run, so a run that is late can be followed closely by catch-up runs.
            timer.scheduleAtFixedRate(Task_1,0,300000);

            // Returning at once ends the task, but the Timer thread keeps calling publishProgress,
            // and those calls are still delivered until onPause cancels the task and its timer.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                // A failing check is printed and the pass goes on with whatever state the checks
                // left.
                ref_Checks.check_ALL();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // When Common.GoTo_Must returns true, the rest of the pass is skipped and the loading
            // overlay stays shown. Otherwise a blank current country first calls the picker, which
            // opens only for two or more countries, and the card is filled only when
            // f_CheckDo_Lock returns false.
            if (! Common.GoTo_Must(context, true)) {
                if (new Data_User(context).CurrMemCntry().trim().isEmpty()) {
                    f_Open_SelectCountry();
                }

                try {
                    if (! f_CheckDo_Lock()) {
                        f_setCardData();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The overlay is hidden even after a ParseException from the lock or card step, so
                // a pass that fails part way does not leave the loading view up.
                Common.f_Lodaing_ShowHide(ui_Loading, false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Uses the same Timer pattern with a 1000 ms period: the first tick comes at once, then one
     * each second, and each tick runs onProgressUpdate on the UI thread to show the time.
     * date_time_curr_1 is looked up when the task is built, which onCreate does after
     * setContentView.
     */
    private class Clock extends AsyncTask<Context, Integer, Void> {

        final TextView date_time_curr_1 = (TextView) findViewById(R.id.salescard_txt__TodayNow);
        private Context context;
        final Timer timer = new Timer();

        int progress_status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_status = 0;
        }

        @Override
        protected Void doInBackground(Context... _Context) {

            progress_status = 100;
            while (progress_status < 100) {
                progress_status +=2;
                publishProgress(progress_status);
            }

            TimerTask Task_1 = new TimerTask() {
                @Override
                public void run() {
                    publishProgress(progress_status);
                }
            };

            // Fixed-rate scheduling at 1000 ms keeps the ticks on whole-second steps from the
            // first run instead of drifting with each run's delay.
            timer.scheduleAtFixedRate(Task_1,0,1000);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The old text is read before it is overwritten, so the day change can be found by
            // comparing the old and new dates.
            String str_TodayNow_Old = String.valueOf(date_time_curr_1.getText());

            date_time_curr_1.setText(Common.datetimeFormat_show.format(new Date()));

            // On an empty old text the code is set at once. Otherwise both texts are parsed back
            // and reformatted with the date-only format: an old text from one day and a new text
            // from the next give different dates, so the code is worked out again once, and every
            // other tick that day leaves it alone. Text that datetimeFormat_show cannot parse
            // throws ParseException, which is printed, and the code is left unchanged for that
            // tick.
            try {
                // refresh the validation code when the day changes
                if ((str_TodayNow_Old.trim().isEmpty()) || (! Common.dateFormat_show.format(Common.datetimeFormat_show.parse(str_TodayNow_Old)).equals(Common.dateFormat_show.format(Common.datetimeFormat_show.parse(String.valueOf(date_time_curr_1.getText()))))))
                {
                    ((TextView) findViewById(R.id.salescard_txt__validation_code)).setText(new ValidationCode(getBaseContext()).Get(Common.datetimeFormat_show.parse(String.valueOf(date_time_curr_1.getText()))));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
