/*
 * Starts both PeriodicShort and PeriodicLong services, short first, each time any broadcast
 * reaches this receiver.
 */
package life.a7la.a7lasale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //
        // Periodic Short Service
        //
        Intent intent_PeriodicShort = new Intent(context, PeriodicShort.class);
        // Neither intent carries extras.
        context.startService(intent_PeriodicShort);
        //
        // Periodic Long Service
        //
        Intent intent_PeriodicLong = new Intent(context, PeriodicLong.class);
        context.startService(intent_PeriodicLong);
    }
}
