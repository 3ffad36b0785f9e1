/*
 * Stores app settings in the private "AppInfo" SharedPreferences and refreshes them over HTTP.
 * Each setting has a getter that supplies a default and a save_ method that commits one key.
 * Xf_Sync drives a refresh: it reads the server time, fetches general settings and applies them
 * through f_Sync, then fetches ScrtInts values per member country and the prevented-apps list. The
 * server time becomes LastSyncOnAt_Srvr only when both later fetches succeed. Every request sends
 * that stored time, and a reply of "_" leaves stored values untouched.
 */
package life.a7la.a7lasale;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

class Data_App
{
    Context context;

    /**
     * Opened once in the constructor and shared by every getter and saver.
     */
    SharedPreferences Data;

    Data_App(Context _context)
    {
        context=_context;
        Data =f_Data();
    }

    public SharedPreferences f_Data() { return context.getSharedPreferences("AppInfo",Context.MODE_PRIVATE); }

    //------------------------------------------------------------------------------------------------

    public double[] SecretInts(String _CountryAbrev)
    {
        // Defaults for positions the stored string lacks; stored "2.5;3" yields {2.5, 3, 1, 1}.
        double[] arr_Ret={0,0,1,1};

        // One key per country abbreviation, with values separated by ";".
        String[] arr_Vals=Data.getString("ScrtInts_" + _CountryAbrev,"0.0;0.0;1.0;1.0").split(";");

        for(int i=0;i<arr_Vals.length;i++)
            arr_Ret[i]=Double.valueOf(arr_Vals[i]);

        return arr_Ret;
    }
    public void save_SecretInts(String _CountryAbrev,String _ScrtInts)
    {
        SharedPreferences.Editor editor = Data.edit();

        editor.putString("ScrtInts_" + _CountryAbrev, _ScrtInts);

        // commit writes synchronously and blocks until written, so a later read through Data sees
        // the new value.
        editor.commit();
    }

    public void clear_SecretInts()
    {
        SharedPreferences.Editor editor =Data.edit();

        // Each entry begins with the abbreviation before ";", and only that trimmed part forms the
        // key, matching what save_SecretInts writes.
        String[] arr_Countries=new Data_Membership(context).Countries_arr();

        for(int i=0;i<arr_Countries.length;i++)
            editor.remove("ScrtInts_"+arr_Countries[i].split(";")[0].trim());

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public String DeviceID(){ return Data.getString("DeviceID",""); }
    /**
     * DeviceID returns an empty string until this has been called.
     */
    public void save_DeviceID(String _Val)
    {
        SharedPreferences.Editor editor=Data.edit();
        editor.putString("DeviceID", _Val);
        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public int ActivationPeriod()
    {
        // 1 until a sync supplies a value.
        return Data.getInt("ActPrd",1);
    }

    public void save_ActivationPeriod(int _ActPrd)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putInt("ActPrd",_ActPrd);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public int ActvNotifyExpPeriod()
    {
        return Data.getInt("ActNtfyExpPrd",1);
    }

    public void save_ActvNotifyExpPeriod(int _ActNtfyExpPrd)
    {
        SharedPreferences.Editor editor=Data.edit();
        editor.putInt("ActNtfyExpPrd",_ActNtfyExpPrd);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public int MemNotifyExpPeriod()
    {
        // Unlike the activation periods, this one defaults to 24.
        return Data.getInt("MemNtfyExpPrd",24);
    }

    public void save_MemNtfyExpPrd(int _MemNtfyExpPrd)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putInt("MemNtfyExpPrd",_MemNtfyExpPrd);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public float LeastVersion(){ return Data.getFloat("LeastVrsn",0); }
    /**
     * LeastVersion returns 0 until a sync stores a value.
     */
    public void save_LeastVersion(float _LeastVrsn)
    {
        SharedPreferences.Editor editor=Data.edit();
        editor.putFloat("LeastVrsn", _LeastVrsn);
        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public String[] PreventedApps()
    {
        // A stored empty string must become an empty array, because "".split returns one empty
        // element, which would break the field lookups below.
        return (Data.getString("PrevApps","").isEmpty()?new String[0]:Data.getString("PrevApps","").split("¶"));
    }
    public boolean PreventedApp_Alerted(String _ID)
    {
        boolean bint_Alerted=false;
        String[] arr_PrevApps=PreventedApps();
        // Field 0 of a record is its id, compared trimmed and without regard to case.
        for(int i=0;i<arr_PrevApps.length;i++)
            if(arr_PrevApps[i].split("‡")[0].trim().toLowerCase().equals(_ID.trim().toLowerCase()))
            {
                // The flag is field 4, so a matching record needs at least five "‡" fields.
                // Without a match, the result stays false.
                bint_Alerted=Common.StringToBool(arr_PrevApps[i].split("‡")[4]);
                break;
            }

        return bint_Alerted;
    }
    public void save_PreventedApps(String _PrevApps)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putString("PrevApps",_PrevApps);

        editor.commit();
    }
    public void save_PreventedApps(String[] _PrevApps)
    {
        String str_PresApps="";
        for(int i=0;i<_PrevApps.length;i++)
        {
            // The separator goes in only after non-blank text, so {"a","b"} becomes "a¶b".
            str_PresApps+=(!str_PresApps.trim().isEmpty() ? "¶" : "");
            str_PresApps+=_PrevApps[i];
        }

        save_PreventedApps(str_PresApps);
    }
    public boolean hasPreventedApp(String _PackageName)
    {
        boolean bint_Pred=false;
        // Field 2 holds the package name. The argument is lowercased but not trimmed.
        for(String PrevApp:PreventedApps())
            if(_PackageName.toLowerCase().equals(PrevApp.split("‡")[2].trim().toLowerCase()))
            {
                bint_Pred=true;
                break;
            }

        return bint_Pred;
    }
    public void update_PreventedApps_setAlerted(String _PrevApps_ID_X,boolean _Alerted)
    {
        String[] arr_PrevApps= PreventedApps();

        for(int i=0;i<arr_PrevApps.length;i++)
        {
            // A null id updates every record. Each matching record is rebuilt from its first four
            // fields plus BoolToInt(_Alerted), so fields past the fifth are dropped.
            if((_PrevApps_ID_X==null) || arr_PrevApps[i].split("‡")[0].trim().toLowerCase().equals(_PrevApps_ID_X.trim().toLowerCase()))
                arr_PrevApps[i]=arr_PrevApps[i].split("‡")[0] +"‡" +
                        arr_PrevApps[i].split("‡")[1] +"‡" +
                        arr_PrevApps[i].split("‡")[2] +"‡" +
                        arr_PrevApps[i].split("‡")[3] +"‡" +
                        Common.BoolToInt(_Alerted);
        }

        // Every record is written back, including unchanged ones.
        save_PreventedApps(arr_PrevApps);
    }
    //------------------------------------------------------------------------------------------------

    public String LastSyncOnAt_Srvr() { return Data.getString("LastSyncOnAt_Srvr","1 jan 2000"); }
    /**
     * Until this is called, LastSyncOnAt_Srvr returns "1 jan 2000", so the first sync sends that.
     */
    public void save_LastSyncOnAt_Srvr(String _LastSyncOnAt_Srvr)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putString("LastSyncOnAt_Srvr",_LastSyncOnAt_Srvr);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public boolean Initialized()
    {
        // false until save_Initialized(true) is called.
        return Data.getBoolean("Initialized",false);
    }

    public void save_Initialized(boolean _Initialized)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putBoolean("Initialized",_Initialized);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public int ADsCheckPrd() { return Data.getInt("ADsCheckPrd",60); }

    /**
     * ADsCheckPrd reads 60 until a sync stores a value.
     */
    public void save_ADsCheckPrd(int _ADsCheckPrd)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putInt("ADsCheckPrd",_ADsCheckPrd);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public boolean NoUserADsEnbld() { return Data.getBoolean("NoUserADsEnbld",false); }

    public void save_NoUserADsEnbld(boolean _NoUserADsEnbld)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putBoolean("NoUserADsEnbld",_NoUserADsEnbld);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public boolean NotActADsEnbld() { return Data.getBoolean("NotActADsEnbld",true); }

    /**
     * NotActADsEnbld defaults to true, while NoUserADsEnbld defaults to false.
     */
    public void save_NotActADsEnbld(boolean _NotActADsEnbld)
    {
        SharedPreferences.Editor editor =Data.edit();

        editor.putBoolean("NotActADsEnbld",_NotActADsEnbld);

        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public void clear()
    {
        SharedPreferences.Editor editor =Data.edit();
        // Removes every key in the file, including DeviceID and Initialized.
        editor.clear();
        editor.commit();
    }
    //------------------------------------------------------------------------------------------------

    public boolean Xf_Sync()
    {
        boolean bint_Ret=false;

        // The local time is always replaced by the server reply or abandoned by the early return,
        // so it is never saved.
        String str_SyncServerOnAt_new=Common.datetimeFormat.format(new Date());

        try
        {
            // Read before the three fetches and saved only after they succeed.
            str_SyncServerOnAt_new = Common.ReadHttpConnection_GET("https://" + context.getString(R.string.url_a7laLife_website) + "/ajax/Common/TodayNow/");
        } catch (IOException e) { e.printStackTrace();return bint_Ret; }

        String str_Result;
        try
        {
            // The stored time is URL-encoded because it may contain spaces. The language comes
            // from a string resource.
            str_Result =Common.ReadHttpConnection_POST("https://" + context.getString(R.string.url_a7laLife_website) +"/ajax/a7laSale/AppSettings-Get/"
                    ,"DvcType=11" +"&Lang="+ context.getString(R.string.lang_Shortcut) +"&LastSyncOnAt="+ URLEncoder.encode(LastSyncOnAt_Srvr(),"UTF-8"));
            if(str_Result==null)
                return bint_Ret;
        } catch (IOException e) { e.printStackTrace();return bint_Ret; }

        // "_" means no change. The boolean from f_Sync is ignored here.
        if(!str_Result.trim().equals("_"))
            f_Sync(str_Result);

        // && short-circuits, so if a country request fails, the prevented-apps request is not made
        // and the sync time is not advanced.
        if( Xf_Sync_ScrtInts() &&
            Xf_Sync_PreventedApps())
        {
            save_LastSyncOnAt_Srvr(str_SyncServerOnAt_new);
            bint_Ret=true;
        }

        return bint_Ret;
    }
    //------------------------------------------------------------------------------------------------

    public boolean f_Sync(String _Vals)
    {
        boolean bint_Ret=false;

        String str_Result=_Vals;
        if(str_Result!=null)
        {
            // Expects at least seven "¶" fields in this order: activation period, activation
            // notify period, membership notify period, least version, ad check period, and two
            // flags. A non-numeric field throws NumberFormatException.
            if(!str_Result.trim().equals("_"))
            {
                save_ActivationPeriod(Integer.valueOf(str_Result.split("¶")[0]));
                save_ActvNotifyExpPeriod(Integer.valueOf(str_Result.split("¶")[1]));
                save_MemNtfyExpPrd(Integer.valueOf(str_Result.split("¶")[2]));
                save_LeastVersion(Float.valueOf(str_Result.split("¶")[3]));
                save_ADsCheckPrd(Integer.valueOf(str_Result.split("¶")[4]));
                save_NoUserADsEnbld(Common.StringToBool(str_Result.split("¶")[5]));
                save_NotActADsEnbld(Common.StringToBool(str_Result.split("¶")[6]));
            }
            // true for any non-null input, including "_".
            bint_Ret=true;
        }

        return bint_Ret;
    }
    //------------------------------------------------------------------------------------------------

    public boolean Xf_Sync_ScrtInts()
    {
        boolean bint_Ret=true;

        // Records are separated by "¶", each starting with a country abbreviation before ";". A
        // blank string skips all requests and counts as success.
        String str_Mem_Countries=new Data_Membership(context).Countries();

        if (!str_Mem_Countries.trim().isEmpty())
        {
            String[] arr_Mem_Countries = str_Mem_Countries.split("¶");

            // Stops at the first failed country, so later countries are not requested in this
            // pass.
            for (int i = 0; i < arr_Mem_Countries.length; i++)
                if(!f_Sync_ScrtInts(arr_Mem_Countries[i].split(";")[0]))
                    return false;
        }

        return bint_Ret;
    }
    public boolean f_sync_SecretInts(String _Vals)
    {
        // Removes the stored values of every listed country first, so countries left out of _Vals
        // fall back to the getter defaults.
        clear_SecretInts();

        // A lone "~" means no country values, leaving everything cleared.
        if (!_Vals.trim().isEmpty() && !_Vals.trim().equals("~"))
        {
            String[] arr_Countries_ScrtInts = _Vals.split("¶");

            for (int i = 0; i < arr_Countries_ScrtInts.length; i++)
            {
                if(arr_Countries_ScrtInts[i].split("@")[1].trim().equals("_"))
                    continue;

                save_SecretInts(arr_Countries_ScrtInts[i].split("@")[0], arr_Countries_ScrtInts[i].split("@")[1].replace("~", ""));
            }
        }
        return true;
    }
    public boolean f_Sync_ScrtInts(String _Country)
    {
        boolean bint_Ret=false;

        String str_Result;
        try {
            str_Result= Common.ReadHttpConnection_POST("https://"+context.getString(R.string.url_a7laLife_website)+"/ajax/a7laSale/AppSecretInts-Get/"
                    ,"DvcType=11"
                    +"&Cntry="+ _Country
                    +"&Lang="+ context.getString(R.string.lang_Shortcut)
                    +"&LastSyncOnAt="+ URLEncoder.encode(LastSyncOnAt_Srvr(),"UTF-8"));
        } catch (IOException e) { e.printStackTrace();return bint_Ret; }

        // A null or blank reply counts as failure. "_" counts as success without writing.
        if(str_Result!=null && !str_Result.trim().isEmpty())
        {
            if(!str_Result.trim().equals("_"))
            {
                // "~" characters are stripped before storing.
                save_SecretInts(_Country,str_Result.replace("~",""));
            }

            bint_Ret=true;
        }

        return bint_Ret;
    }
    //------------------------------------------------------------------------------------------------

    public boolean Xf_Sync_PreventedApps()
    {
        boolean bint_Ret=false;

        String str_Result;
        try
        {
            str_Result= Common.ReadHttpConnection_POST("https://"+context.getString(R.string.url_a7laLife_website)+"/ajax/a7laSale/PreventedApps-Get/"
                    ,"DvcType=11" +"&Lang="+ context.getString(R.string.lang_Shortcut) +"&LastSyncOnAt="+ URLEncoder.encode(LastSyncOnAt_Srvr(),"UTF-8"));
        } catch (IOException e) { e.printStackTrace();return bint_Ret; }

        // Same rules as the country fetch: a blank reply fails, and "_" succeeds without a write.
        if(str_Result!=null && !str_Result.trim().isEmpty())
        {
            if (!str_Result.trim().equals("_"))
                save_PreventedApps(str_Result.replace("~", ""));

            bint_Ret = true;
        }

        return bint_Ret;
    }
    public boolean f_Sync_PreventedApps(String _Vals)
    {
        // _Vals must be non-null. Unlike the fetch, an empty string is stored and yields no
        // prevented apps.
        if(!_Vals.trim().equals("_"))
            save_PreventedApps(_Vals.replace("~",""));

        return true;
    }
    //------------------------------------------------------------------------------------------------

}
