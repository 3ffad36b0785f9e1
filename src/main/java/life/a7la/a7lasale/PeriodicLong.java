/*
 * Runs a repeating background cycle for a started service: each cycle checks the upgrade,
 * activation, membership and previous-app alerts in that order, then starts an AsyncTask that
 * fetches ads off the main thread and may refresh the stored activation expiry. After that the
 * cycle schedules itself again on a Handler, so cycles keep running until onDestroy removes the
 * pending callback. The ad step asks the server for the current time and an ad list, shows one
 * notification per complete ad row, and then reports back both the time and the IDs of the ads it
 * handled.
 */
package life.a7la.a7lasale;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class PeriodicLong extends Service
{
  private static final String TAG = "MyService";

  /**
   * Replaced on every cycle; only the newest instance holds a pending callback, because each
   * earlier one has already fired to start the cycle that replaced it.
   */
  protected Handler handler;

  @Override
  public IBinder onBind(Intent arg0)
  {
    // Binding is refused, so the service runs only through startService; its work begins in
    // onCreate.
    return null;
  }

  public void onCreate()
  {
    super.onCreate();

    // The first cycle runs at once; later ones come from the delayed post at the end of each
    // cycle.
    f_Periodic();
  }

  protected void f_Periodic()
  {
      // The four checks share one try block, so a ParseException thrown by the activation check
      // skips the membership and previous-app checks for that cycle; the ad task and the
      // rescheduling below still run.
      try
      {
          f_CheckAlert_NeedAppUpgrade();
          f_CheckAlert_Activation();
          f_CheckAlert_Membership();
          f_CheckAlert_PrevApps();
      }
      catch (ParseException e)
      {
          e.printStackTrace();
      }
      catch (PackageManager.NameNotFoundException e)
      {
          e.printStackTrace();
      }

      // Network work is moved off the main thread; this returns at once and the ad check finishes
      // some time after the next cycle has been scheduled.
      new task_getADs().execute();

      // Run again after the ADs check period (in minutes)
      handler = new Handler();
      // The delay comes from the app's stored ad period in minutes, converted to milliseconds: a
      // period of 30 gives 30 * 60 * 1000 = 1,800,000 ms.
      handler.postDelayed(new Runnable()
      {
          @Override
          public void run()
          {
              f_Periodic();
          }
      }, new Data_App(PeriodicLong.this).ADsCheckPrd() * 60 * 1000);
  }

  /**
   * Runs on the AsyncTask's worker thread and makes blocking HTTP calls. It returns false if the
   * server time cannot be read (before any ads are requested) or if any of the three POSTs fails;
   * it returns true when the user is gated out, when the ad list is empty, or when every call
   * succeeds.
   */
  protected boolean f_CheckAlert_ADs() throws ParseException
  {
      Data_App data_App = new Data_App(PeriodicLong.this);

      int int_UsrID = new Data_User(PeriodicLong.this).ID();
      // The activation check can throw ParseException, which propagates to doInBackground and
      // skips the activation sync there.
      boolean bool_UsrAct = !(new Checks(PeriodicLong.this).Activation_checkExpired());
      boolean bool_RET = true;

      //////////// If not registered and not show ADs to non-Registered Users, or not Activated and not show ADs to Not-Activated users, skip
      if ((data_App.NoUserADsEnbld() || int_UsrID > 0) && (data_App.NotActADsEnbld() || bool_UsrAct))
      {
          // Starts with "0" so the reported list is never empty; after two flag-0 ads with IDs 25
          // and 31 it becomes "0,25,31".
          String str_PrevTodayDone = "0";
          String str_SyncServerOnAt_new;

          try
          {
              // The server time is read before the ads are requested and is later sent as
              // LastOnAt, so the recorded time comes before this fetch.
              str_SyncServerOnAt_new = Common.ReadHttpConnection_GET("https://" + getString(R.string.url_a7laLife_website) + "/ajax/Common/TodayNow/");
          }
          catch (IOException e)
          {
              e.printStackTrace();
              return false;
          }

          // Preset to "~" so a failed request looks like an empty response and skips the parsing
          // and both reporting POSTs.
          String str_ADs_Online = "~";
          try
          {
              str_ADs_Online = Common.ReadHttpConnection_POST("https://" + getString(R.string.url_a7laLife_website) + "/ajax/ADs/Get/",
                      "UsrID=" + String.valueOf(int_UsrID) +
                              "&AcntID=" + String.valueOf(new Data_User(PeriodicLong.this).AccountID()) +
                              "&UsrType=" + "1" +
                              "&DvcType=" + "11" +
                              "&ADType=" + "11X12X13X14" +
                              "&OrgID=" + getString(R.string.org_ID) +
                              "&Date=" + Common.dateFormat.format(new Date()) +
                              "&Time=" + Common.timeFormat.format(new Date()) +
                              "&Lang=" + getString(R.string.lang_Shortcut) +
                              "&CurrMemCntry=" + new Data_User(PeriodicLong.this).CurrMemCntry()
              );
          }
          catch (IOException e)
          {
              bool_RET = false;

              e.printStackTrace();
          }
          if (str_ADs_Online != null)
          {
              // Both "~" and blank mean no ads; nothing is shown and nothing is reported back.
              if (!str_ADs_Online.trim().equals("~") && !str_ADs_Online.trim().isEmpty())
              {
                  // The response is one flat list of fields split on "¶", holding consecutive rows
                  // of 10 fields each.
                  String[] arr_ADs_Online = str_ADs_Online.split("¶");
                  Class<?> cls_Target_Activity = null;
                  String str_Target_Extra1 = null, str_Target_URL = null;

                  int int_ADs_Online_row_NumOfCol = 10;
                  for (int row = 0; row < arr_ADs_Online.length; row += int_ADs_Online_row_NumOfCol)
                  {
                      // A trailing partial row with fewer than 10 fields is skipped: with 25
                      // fields, rows start at 0 and 10, and the row at 20 is ignored.
                      if (row + int_ADs_Online_row_NumOfCol <= arr_ADs_Online.length)
                      {
                          // Only case 11 sets the extra, and cases 12–18 never clear it, so
                          // without this reset an extra from an earlier main-screen row would
                          // carry over into later rows.
                          str_Target_Extra1 = null; // only a main-screen target carries one
                          // Column 2 holds the target type and column 3 holds its value;
                          // Integer.parseInt throws NumberFormatException if column 2 is not
                          // integer text.
                          switch (Integer.parseInt(arr_ADs_Online[row + 2]))
                          {
                              // Type 1 uses column 3 as the URL exactly as given, with no language
                              // substitution and no activity.
                              case 1:
                                  cls_Target_Activity = null;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = arr_ADs_Online[row + 3];
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  str_Target_Extra1 = null;
                                  break;
                              // Type 11 opens MainActivity and passes column 3 as the extra
                              // instead of a URL.
                              case 11:
                                  cls_Target_Activity = MainActivity.class;
                                  str_Target_URL = null;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_Extra1 = arr_ADs_Online[row + 3];
                                  }
                                  else
                                  {
                                      str_Target_Extra1 = null;
                                  }
                                  break;
                              // Types 12 to 18 each pick a fixed activity and pass column 3
                              // through Common.URL_replaceLang; a blank column 3 gives no URL.
                              case 12:
                                  cls_Target_Activity = Activation.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 13:
                                  cls_Target_Activity = Membership.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 14:
                                  cls_Target_Activity = PersonalInfo.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 15:
                                  cls_Target_Activity = CollectBonus.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 16:
                                  cls_Target_Activity = Stores.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 17:
                                  cls_Target_Activity = ContactUs.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              case 18:
                                  cls_Target_Activity = Deals.class;
                                  if (!arr_ADs_Online[row + 3].trim().isEmpty())
                                  {
                                      str_Target_URL = Common.URL_replaceLang(PeriodicLong.this, arr_ADs_Online[row + 3]);
                                  }
                                  else
                                  {
                                      str_Target_URL = null;
                                  }
                                  break;
                              // Any other target type gives a notification with no URL, activity
                              // or extra.
                              default:
                                  cls_Target_Activity = null;
                                  str_Target_URL = null;
                                  str_Target_Extra1 = null;
                                  break;
                          }

                          // Column 1 picks the notification style; any other value shows nothing,
                          // but the row can still be reported as alerted below.
                          switch (Integer.parseInt(arr_ADs_Online[row + 1]))
                          {
                              case 11: // Text
                                  // The notification ID is the text of column 9 followed by column
                                  // 0, parsed as one number: "1" and "25" give 125, while "0" and
                                  // "25" give "025", which is 25.
                                  Common.notify_Alert(
                                          Integer.parseInt(arr_ADs_Online[row + 9] + arr_ADs_Online[row]),
                                          null,
                                          arr_ADs_Online[row + 4],
                                          arr_ADs_Online[row + 5],
                                          getApplicationContext(), //ctx
                                          str_Target_URL, //Target_URL
                                          cls_Target_Activity,
                                          str_Target_Extra1,
                                          null,
                                          null,
                                          -1
                                  );
                                  break;
                              // Same as the text style, but column 7 is passed as the second
                              // argument.
                              case 12: // Small Photo
                                  Common.notify_Alert(
                                          Integer.parseInt(arr_ADs_Online[row + 9] + arr_ADs_Online[row]),
                                          arr_ADs_Online[row + 7],
                                          arr_ADs_Online[row + 4],
                                          arr_ADs_Online[row + 5],
                                          getApplicationContext(), //ctx
                                          str_Target_URL, //Target_URL
                                          cls_Target_Activity,
                                          str_Target_Extra1,
                                          null,
                                          null,
                                          -1
                                  );
                                  break;
                              case 13: // Large Photo
                                  // The big-photo style also passes column 8.
                                  Common.notify_BigPhoto(
                                          Integer.parseInt(arr_ADs_Online[row + 9] + arr_ADs_Online[row]),
                                          arr_ADs_Online[row + 7],
                                          arr_ADs_Online[row + 4],
                                          arr_ADs_Online[row + 5],
                                          arr_ADs_Online[row + 8],
                                          getApplicationContext(), //ctx
                                          str_Target_URL, //Target_URL
                                          cls_Target_Activity,
                                          str_Target_Extra1,
                                          null,
                                          null,
                                          -1
                                  );
                                  break;
                              case 14: // Big Text
                                  // The big-text style also passes column 6.
                                  Common.notify_BigText(
                                          Integer.parseInt(arr_ADs_Online[row + 9] + arr_ADs_Online[row]),
                                          arr_ADs_Online[row + 7],
                                          arr_ADs_Online[row + 4],
                                          arr_ADs_Online[row + 5],
                                          arr_ADs_Online[row + 6],
                                          getApplicationContext(), //ctx
                                          str_Target_URL, //Target_URL
                                          cls_Target_Activity,
                                          str_Target_Extra1,
                                          null,
                                          null,
                                          -1
                                  );
                                  break;
                          }

                          // Only rows whose column 9 is 0 are added to the alerted list sent to
                          // Set-Alerted.
                          if (Integer.parseInt(arr_ADs_Online[row + 9]) == 0)
                          {
                              str_PrevTodayDone += "," + arr_ADs_Online[row];
                          }
                      }
                  }

                  try
                  {
                      // Runs even if no row was complete, as long as the response was not empty; a
                      // failure here does not stop the Set-Alerted call below.
                      Common.ReadHttpConnection_POST("https://" + getString(R.string.url_a7laLife_website) + "/ajax/ADs/Set-LastOnAt/",
                              "UsrID=" + String.valueOf(int_UsrID) +
                                      "&AcntID=" + String.valueOf(new Data_User(PeriodicLong.this).AccountID()) +
                                      "&UsrType=" + "1" +
                                      "&DvcType=" + "11" +
                                      "&OrgID=" + getString(R.string.org_ID) +
                                      "&LastOnAt=" + str_SyncServerOnAt_new
                      );
                  }
                  catch (IOException e)
                  {
                      bool_RET = false;
                      e.printStackTrace();
                  }
                  try
                  {
                      // Sends the collected ID list, which always starts with the leading "0".
                      Common.ReadHttpConnection_POST("https://" + getString(R.string.url_a7laLife_website) + "/ajax/ADs/Set-Alerted/",
                              "UsrID=" + String.valueOf(int_UsrID) +
                                      "&AcntID=" + String.valueOf(new Data_User(PeriodicLong.this).AccountID()) +
                                      "&UsrType=" + "1" +
                                      "&DvcType=" + "11" +
                                      "&OrgID=" + getString(R.string.org_ID) +
                                      "&ADIDs=" + str_PrevTodayDone
                      );
                  }
                  catch (IOException e)
                  {
                      bool_RET = false;
                      e.printStackTrace();
                  }
              }
          }
      }

      return (bool_RET);
  }

  /**
   * The installed-app lookup always runs, but alerts are raised only when the app is initialized.
   * It returns true only in that case and only when at least one entry was found, with one alert
   * per entry.
   */
  protected boolean f_CheckAlert_PrevApps()
  {
      Alerts actions = new Alerts(PeriodicLong.this);
      String[] arr_PrevAppsInstld = new Checks(PeriodicLong.this).PrevApps_checkInstalled(null);
      boolean bool_RET = false;

      if (new Data_App(PeriodicLong.this).Initialized())
      {
          if (arr_PrevAppsInstld.length > 0)
          {
              bool_RET = true;

              //Alert: Previous Apps Installed
              for (int int_i = 0; int_i < arr_PrevAppsInstld.length; int_i++)
              {
                  actions.Alert_PrevApp_Installed(arr_PrevAppsInstld[int_i]);
              }
          }
      }


      return (bool_RET);
  }

  /**
   * The check value is computed before the initialization test: 1 raises the pre-expiration alert
   * and 2 raises the post-expiration alert.
   */
  protected boolean f_CheckAlert_Activation() throws ParseException
  {
      Alerts actions = new Alerts(PeriodicLong.this);
      Data_User data_User = new Data_User(PeriodicLong.this);

      int int_Alert = new Checks(PeriodicLong.this).Activation_checkExprd_CheckNeedAlert_PrePost();

      if (new Data_App(PeriodicLong.this).Initialized())
          switch (int_Alert)
              {
                  case 1:
                      //Alert: Pre-Expiration - Activation Code
                      actions.Alert_Activation_Expr_Pre();
                      break;
                  case 2:
                      //Alert: Post-Expiration - Activation Code
                      actions.Alert_Activation_Expr_Post();
                      break;
              }

      // Reports post-expiration (2) even when the app is not initialized and no alert was shown.
      return (int_Alert == 2);
  }

  /**
   * Works like the activation check but for memberships, and returns true for value 2 whether or
   * not an alert was raised.
   */
  protected boolean f_CheckAlert_Membership() throws ParseException
  {
      Checks checks = new Checks(PeriodicLong.this);
      Alerts actions = new Alerts(PeriodicLong.this);

      // Called before the parts check, so the parts check sees any state this call leaves behind.
      checks.Memberships_checkExpired_All();
      int int_Alert = new Checks(PeriodicLong.this).Membership_Parts_checkExprd_CheckNeedAlert_PrePost();

      if (new Data_App(PeriodicLong.this).Initialized())
          switch (int_Alert)
              {
                  case 1:
                      //Alert: Pre-Expiration - Membership
                      actions.Alert_Membership_Expr_Pre();
                      break;
                  case 2:
                      //Alert: Post-Expiration - Membership
                      actions.Alert_Membership_Expr_Post();
                      break;
              }

      return (int_Alert == 2);
  }

  /**
   * Returns true and raises the upgrade alert only when an upgrade is needed, the app is
   * initialized and the user's upgrade-alert flag is not yet set. Otherwise it does nothing;
   * getting the version can throw NameNotFoundException.
   */
  protected boolean f_CheckAlert_NeedAppUpgrade() throws PackageManager.NameNotFoundException
  {
      Alerts actions = new Alerts(PeriodicLong.this);
      boolean bool_RET = false;

      if (new Checks(PeriodicLong.this).LeastVrsn_checkNeedUpgrade())
          if (new Data_App(PeriodicLong.this).Initialized())
              if (!new Data_User(PeriodicLong.this).Done_LeastVrsnAlert())
              {
                  bool_RET = true;

                      new Alerts(PeriodicLong.this).Alert_LeastVrsn();
              }

      return (bool_RET);
  }

  public void onDestroy()
  {
    // Removes the pending next-cycle runnable so no new cycle starts after the service is gone; an
    // ad task already running is not cancelled.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  public void onStart(Intent intent, int startid)
  {
    // Adds nothing to the base behavior; all the work starts in onCreate.
    super.onStart(intent, startid);
  }

  /**
   * A non-static inner class, so it reaches the service's methods and context. It is started with
   * no arguments, so the Context varargs are empty and the outer getApplicationContext() is used
   * instead.
   */
  class task_getADs extends AsyncTask<Context, Integer, Void>
  {
      public String str_ADs;

      @Override
      protected void onPreExecute()
      {
          super.onPreExecute();
          str_ADs = "";
      }

      @Override
      protected Void doInBackground(Context... _Context) {
          try {
              // Its boolean result is ignored, and a ParseException thrown here skips the
              // activation sync below.
              f_CheckAlert_ADs();
              // When initialized and the sync returns true, the expiry is stored as Today_On()
              // plus ActivationPeriod() days; a period of 30 stores a value 30 days after that
              // base date.
              if (new Data_App(getApplicationContext()).Initialized())
                  if (new Data(getApplicationContext()).f_sync_Activation())
                      new Data_User(getApplicationContext()).save_ActivationExprOn(
                              Common.datetimeFormat.format(
                                      Common.Date_addDays(Common.Today_On(),
                                              new Data_App(getApplicationContext()).ActivationPeriod()
                                      )
                              )
                      );
          }
          catch (ParseException e)
          {
              e.printStackTrace();
          }

          return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
          super.onProgressUpdate(values);
      }

      @Override
      protected void onPostExecute(Void result)
      {
          super.onPostExecute(result);
      }
  }
}
