/*
 * Every 10 seconds, starting from onCreate, checks whether TrackOnAt is in an error state. In that
 * state it raises the tracking alert once, unless the user's done flag is already set; otherwise
 * it stores the current time as the new TrackOnAt. Each run posts the next run on a new Handler
 * even when a ParseException was caught, and onDestroy cancels the one pending post.
 */
package life.a7la.a7lasale;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.text.ParseException;
import java.util.Date;

public class PeriodicShort extends Service
{
  private static final String TAG = "MyService";

  protected Handler handler;

  @Override
  public IBinder onBind(Intent arg0)
  {
    return null;
  }

  public void onCreate()
  {
    super.onCreate();

    // Starts the loop; each later run is posted by this same method.
    f_CheckAlert_TrackOnAt();
  }

  protected boolean f_CheckAlert_TrackOnAt()
  {
      try
      {
          // Alert: Track On At - Send Error
          if (new Checks(PeriodicShort.this).TrackOnAt_checkError())
              {
                  if (!new Data_User(PeriodicShort.this).Done_TrackOnAtAlert())
                      new Alerts(PeriodicShort.this).Alert_TrackOnAt_Error();
              }
          else
              new Data_User(PeriodicShort.this).save_TrackOnAt(Common.datetimeFormat.format(new Date()));
      }
      catch (ParseException e)
      {
          e.printStackTrace();
      }

      // Repeat after 10sec
      handler = new Handler();
      // Reposted every time, so the loop stops only when onDestroy clears the pending callback.
      handler.postDelayed(new Runnable()
      {
          @Override
          public void run()
          {
              f_CheckAlert_TrackOnAt();
          }
      }, 10000);

      // Always true; callers cannot tell the error and normal paths apart from this value.
      return(true);
  }

  public void onDestroy()
  {
    // Only the newest Handler has a pending post, since each earlier one already fired to make the
    // run that replaced it.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  public void onStart(Intent intent, int startid)
  {
    super.onStart(intent, startid);
  }
}
