/*
 * Keeps the signed-in user's identity, status flags, alert markers and pending scanned store codes
 * in the private "UserInfo" SharedPreferences, each value behind a getter with a default and a
 * save_ setter, some also with a clear_ remover. Every setter commits at once, so a read right
 * after a save sees the new value. f_Init_User, Xf_Sync_User and the two scanned-code syncs POST
 * to the host named by R.string.url_a7laLife_website through Common.ReadHttpConnection_POST and
 * write the reply back into these keys. A "-1" user reply wipes this store together with
 * Data_Membership and Data_App. The scanned-code strings grow through add_ calls and are emptied
 * only after the server accepts them.
 */
package life.a7la.a7lasale;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Instances hold no data beyond the preferences handle, so several instances built from the same
 * context read and write the same keys.
 */
class Data_User {
    /**
     * Handle to the "UserInfo" file, opened once in the constructor; every getter and setter goes
     * through it.
     */
    SharedPreferences Data;
    Context context;
    //
    Data_User (Context _context) {
        // The context must be set before f_Data runs, since f_Data reads it; swapping these two
        // lines would throw a NullPointerException.
        context = _context;
        Data = f_Data();
    }
    //
    public SharedPreferences f_Data() {return context.getSharedPreferences("UserInfo", context.MODE_PRIVATE);}
    //
    /*
    *
    * ID
    * */
    public int ID() {return Data.getInt("ID", 0);}
    /**
     * commit writes synchronously, unlike apply, so the value is stored before the method returns;
     * every setter below follows this pattern.
     */
    public void save_ID(int _ID) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putInt("ID", _ID);
        editor.commit();
    }
    /**
     * After removal ID() returns its default 0.
     */
    public void clear_ID() {
        SharedPreferences.Editor editor = Data.edit();
        editor.remove("ID");
        editor.commit();
    }

    /*
    *
    * Account ID
    * */
    public int AccountID() {return Data.getInt("AccountID", 0);}
    public void save_AccountID(int _AccountID) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putInt("AccountID", _AccountID);
        editor.commit();
    }
    /**
     * After removal AccountID() returns 0 and CardNumber() returns "0".
     */
    public void clear_AccountID() {
        SharedPreferences.Editor editor = Data.edit();
        editor.remove("AccountID");
        editor.commit();
    }

    /*
    *
    * Name
    * */
    public String Name() {return Data.getString("Name", "");}
    public void save_Name(String _Name) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("Name", _Name);
        editor.commit();
    }
    public void clear_Name() {
        SharedPreferences.Editor editor = Data.edit();
        editor.remove("Name");
        editor.commit();
    }

    /*
    *
    * Card Number
    * */
    public String CardNumber() {return String.valueOf(AccountID());}
    /**
     * The card number is stored as the account ID, so it must parse as an int: "00123" is saved as
     * 123 and reads back from CardNumber() as "123", and non-digit text throws
     * NumberFormatException.
     */
    public void save_CardNumber(String _CardNumber) {
        this.save_AccountID(Integer.valueOf(_CardNumber));
    }

    /*
    *
    * Need... / Has...
    */
    public boolean NeedLogin() {return Data.getBoolean("NeedLogin", true);}
    /**
     * NeedLogin and the Need flags through NeedCollectBonus default to true when the key is
     * absent, so a fresh or cleared store reports each of those steps as still needed.
     */
    public void save_NeedLogin(boolean _NeedLogin) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedLogin", _NeedLogin);
        editor.commit();
    }

    public boolean NeedMembership() {return Data.getBoolean("NeedMembership", true);}
    public void save_NeedMembership(boolean _NeedMembership) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedMembership", _NeedMembership);
        editor.commit();
    }

    public boolean NeedUpdateInfo() {return Data.getBoolean("NeedUpdateInfo", true);}
    public void save_NeedUpdateInfo(boolean _NeedUpdateInfo) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedUpdateInfo", _NeedUpdateInfo);
        editor.commit();
    }

    public boolean NeedActivation() {return Data.getBoolean("NeedActivation", true);}
    public void save_NeedActivation(boolean _NeedActivation) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedActivation", _NeedActivation);
        editor.commit();
    }

    public boolean NeedCollectBonus() {return Data.getBoolean("NeedCollectBonus", true);}
    public void save_NeedCollectBonus(boolean _NeedCollectBonus) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedCollectBonus", _NeedCollectBonus);
        editor.commit();
    }

    /**
     * Unlike the earlier Need flags, NeedAppUpgrade defaults to false, as do HasPrevApps and
     * HasTrackOnAtErr below.
     */
    public boolean NeedAppUpgrade() {return Data.getBoolean("NeedAppUpgrade", false);}
    public void save_NeedAppUpgrade(boolean _NeedAppUpgrade) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("NeedAppUpgrade", _NeedAppUpgrade);
        editor.commit();
    }

    public boolean HasPrevApps() {return Data.getBoolean("HasPrevApps", false);}
    public void save_HasPrevApps(boolean _HasPrevApps) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasPrevApps", _HasPrevApps);
        editor.commit();
    }

    public boolean HasTrackOnAtErr() {return Data.getBoolean("HasTrackOnAtErr", false);}
    public void save_HasTrackOnAtErr(boolean _HasTrackOnAtErr) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasTrackOnAtErr", _HasTrackOnAtErr);
        editor.commit();
    }

    /*
    *
    * Activation Expire On
    */
    public String ActivationExprOn() {return Data.getString("ActivationExprOn", "1 Jan 2000");}
    /**
     * Stored as given; the default "1 Jan 2000" returned when the key is absent is plain text, and
     * this class never parses it.
     */
    public void save_ActivationExprOn(String _ActivationExprOn) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("ActivationExprOn", _ActivationExprOn);
        editor.commit();
    }

    /*
    *
    * Done...
    */
    public boolean Done_NeedPrsnlInfoAlert() {return Data.getBoolean("Done_NeedPrsnlInfoAlert", false);}
    /**
     * The Done_ flags default to false, so after clear() each one reads as not yet done.
     */
    public void save_Done_NeedPrsnlInfoAlert(boolean _Done_NeedPrsnlInfoAlert) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_NeedPrsnlInfoAlert", _Done_NeedPrsnlInfoAlert);
        editor.commit();
    }

    public boolean Done_ActivationAlert_Pre() {return Data.getBoolean("Done_ActivationAlert_Pre", false);}
    public void save_Done_ActivationAlert_Pre(boolean _Done_ActivationAlert_Pre) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_ActivationAlert_Pre", _Done_ActivationAlert_Pre);
        editor.commit();
    }

    public boolean Done_ActivationAlert_Post() {return Data.getBoolean("Done_ActivationAlert_Post", false);}
    public void save_Done_ActivationAlert_Post(boolean _Done_ActivationAlert_Post) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_ActivationAlert_Post", _Done_ActivationAlert_Post);
        editor.commit();
    }

    public boolean Done_TrackOnAtAlert() {return Data.getBoolean("Done_TrackOnAtAlert", false);}
    public void save_Done_TrackOnAtAlert(boolean _Done_TrackOnAtAlert) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_TrackOnAtAlert", _Done_TrackOnAtAlert);
        editor.commit();
    }

    public boolean Done_HasPrevAppsAlert() {return Data.getBoolean("Done_HasPrevAppsAlert", false);}
    public void save_Done_HasPrevAppsAlert(boolean _Done_HasPrevAppsAlert) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_HasPrevAppsAlert", _Done_HasPrevAppsAlert);
        editor.commit();
    }

    public boolean Done_LeastVrsnAlert() {return Data.getBoolean("Done_LeastVrsnAlert", false);}
    public void save_Done_LeastVrsnAlert(boolean _Done_LeastVrsnAlert) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("Done_LeastVrsnAlert", _Done_LeastVrsnAlert);
        editor.commit();
    }

    /*
    *
    * Last Track On At
    * */
    public String TrackOnAt() {return Data.getString("TrackOnAt", "1 jan 2000 00:00:00 AM");}
    /**
     * The default "1 jan 2000 00:00:00 AM" comes back as text when no time was saved; date
     * checking happens in Checks, which f_Init_User calls.
     */
    public void save_TrackOnAt(String _TrackOnAt) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("TrackOnAt", _TrackOnAt);
        editor.commit();
    }

    /*
    *
    * Scaned Stores Codes
    * */
    public String ScanedStoresCodes_forUse() {return Data.getString("ScanedStoresCodes_forUse", "");}
    /**
     * Overwrites the whole list; add_ScanedStoresCodes_forUse builds on this, and the sync method
     * passes "" to empty it.
     */
    public void save_ScanedStoresCodes_forUse(String _ScanedStoresCodes_forUse) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("ScanedStoresCodes_forUse", _ScanedStoresCodes_forUse);
        editor.commit();
    }
    /**
     * Appends one entry as timestamp;code, joined to earlier entries with "x" only when the stored
     * text is not blank. Starting from "" and adding "S1" then "S2" gives "T1;S1" and then
     * "T1;S1xT2;S2", where T1 and T2 are the current times formatted by Common.dateFormat.
     */
    public void add_ScanedStoresCodes_forUse(String _ScanedStoresCodes_forUse) {
        String curr_ScanedStoresCodes = ScanedStoresCodes_forUse();
        save_ScanedStoresCodes_forUse(curr_ScanedStoresCodes +
                (!curr_ScanedStoresCodes.trim().isEmpty() ? "x" : "") +
                Common.dateFormat.format(Calendar.getInstance().getTime()) +
                ";" +
                _ScanedStoresCodes_forUse);
    }

    public String ScanedStoresCodes_forInfo() {return Data.getString("ScanedStoresCodes_forInfo", "");}
    public void save_ScanedStoresCodes_forInfo(String _ScanedStoresCodes_forInfo) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("ScanedStoresCodes_forInfo", _ScanedStoresCodes_forInfo);
        editor.commit();
    }
    /**
     * Same entry format as the forUse list but kept under its own key, so the two lists grow and
     * sync independently.
     */
    public void add_ScanedStoresCodes_forInfo(String _ScanedStoresCodes_forInfo) {
        String curr_ScanedStoresCodes_forInfo = ScanedStoresCodes_forInfo();
        save_ScanedStoresCodes_forInfo(curr_ScanedStoresCodes_forInfo +
                (!curr_ScanedStoresCodes_forInfo.trim().isEmpty() ? "x" : "") +
                Common.dateFormat.format(Calendar.getInstance().getTime()) +
                ";" +
                _ScanedStoresCodes_forInfo);
    }

    /*
    *
    * Has Incomplete data
    * */
    public boolean HasInComp_Log() {return Data.getBoolean("HasInComp_Log", false);}
    /**
     * The four HasInComp flags default to false; within this class only their own setters change
     * them.
     */
    public void save_HasInComp_Log(boolean _HasInComp_Log) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasInComp_Log", _HasInComp_Log);
        editor.commit();
    }

    public boolean HasInComp_Mem() {return Data.getBoolean("HasInComp_Mem", false);}
    public void save_HasInComp_Mem(boolean _HasInComp_Mem) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasInComp_Mem", _HasInComp_Mem);
        editor.commit();
    }

    public boolean HasInComp_Act() {return Data.getBoolean("HasInComp_Act", false);}
    public void save_HasInComp_Act(boolean _HasInComp_Act) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasInComp_Act", _HasInComp_Act);
        editor.commit();
    }

    public boolean HasInComp_PD() {return Data.getBoolean("HasInComp_PD", false);}
    public void save_HasInComp_PD(boolean _HasInComp_PD) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putBoolean("HasInComp_PD", _HasInComp_PD);
        editor.commit();
    }

    /*
    *
    * Current Membership Country
    * */
    public String CurrMemCntry() {return Data.getString("CurrMemCntry", "");}
    /**
     * Returns an empty string when no country has been saved.
     */
    public void save_CurrMemCntry(String _CurrMemCntry) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("CurrMemCntry", _CurrMemCntry);
        editor.commit();
    }

    /*
    *
    * Other
    */
    public void clear() {
        // Removes every key in "UserInfo", so all getters fall back to their defaults, for example
        // ID 0 and NeedLogin true.
        SharedPreferences.Editor editor = Data.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Asks the server which user owns this device. A reply "12;345" saves ID 12 and AccountID 345,
     * sets NeedLogin false and runs the TrackOnAt error check; if either part is 0 or less, the ID
     * is cleared and NeedLogin set to true. Returns false on an IOException or on a reply that is
     * blank or has fewer than two ;-parts, leaving stored values unchanged.
     */
    public boolean f_Init_User(){
        //
        boolean success = true;
        String str_Result = "";
        String url = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax/Account/Device-User-Get/";
        try {
            str_Result = Common.ReadHttpConnection_POST(url,
                    "DvcType=11"
                            + "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8")
                            + "&Type=1"
                            + "&Lang=" + context.getString(R.string.lang_Shortcut)
                            + "&OrgID=" + context.getString(R.string.org_ID)
            );
        } catch (IOException e) {
            e.printStackTrace();
            // A failed request returns at once without touching stored values.
            return false;
        }
        // Checking the part count first keeps the [0] and [1] lookups below in bounds.
        if (str_Result == null || str_Result.trim().isEmpty() || (str_Result.split(";").length < 2))
            success = false;
        else {
            // Both parts must parse as ints, or NumberFormatException leaves this method; parts
            // after the second are ignored.
            if (Integer.valueOf(str_Result.split(";")[0]) > 0 &&
                    Integer.valueOf(str_Result.split(";")[1]) > 0) {
                this.save_ID(Integer.valueOf(str_Result.split(";")[0]));
                this.save_AccountID(Integer.valueOf(str_Result.split(";")[1]));
                this.save_NeedLogin(false);
                //
                try {
                    // A ParseException from the check is swallowed, so a bad stored date does not
                    // turn success into false.
                    Checks Checks = new Checks(context);
                    Checks.TrackOnAt_checkError();
                } catch (ParseException e) {
                    // invalid date parsing
                }
            }
            else {
                // User not signed in
                this.clear_ID();
                this.save_NeedLogin(true);
            }
        }
        // Still true when the server reports no user, because success only says whether a usable
        // reply arrived.
        return success;
    }

    /**
     * Response "-1" wipes this store plus membership and app data. Any other reply is read as
     * "flag‡name‡accountID". The flag must be an integer, and 0 sets NeedUpdateInfo. An empty
     * name or accountID clears it.
     */
    public boolean Xf_Sync_User() {
        //
        boolean success = true;
        String str_Result = "";
        // Sends the locally stored ID, which is 0 if none was ever saved.
        String url = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax/Account/Device-User-Check/";
        try {
            str_Result = Common.ReadHttpConnection_POST(url,
                    "DvcType=11"
                            + "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8")
                            + "&Type=1"
                            + "&OrgID=" + context.getString(R.string.org_ID)
                            + "&Lang=" + context.getString(R.string.lang_Shortcut)
                            + "&UsrID=" + ID()
            );
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // A blank reply returns false with no changes.
        if (str_Result == null || str_Result.trim().isEmpty()) {
            success = false;
        }
        else {
            if (str_Result.trim().equals("-1")) {
                // Clears this store first, so afterwards ID() is 0 and NeedLogin is true.
                this.clear();
                new Data_Membership(context).clear();
                new Data_App(context).clear();
            }
            else {
                // The -1 limit keeps trailing empty parts, so "1‡‡" still splits into three
                // elements and [2] stays in range. A flag of 0 sets NeedUpdateInfo true and any
                // other int sets it false; an empty flag throws NumberFormatException here.
                if (Integer.valueOf(str_Result.split("‡", -1)[0].trim()) == 0)
                    save_NeedUpdateInfo(true);
                else
                    save_NeedUpdateInfo(false);
                // The emptiness test trims, but the name is saved untrimmed.
                if (!str_Result.split("‡", -1)[1].trim().isEmpty())
                    save_Name(str_Result.split("‡", -1)[1]);
                else
                    clear_Name();
                if (!str_Result.split("‡", -1)[2].trim().isEmpty())
                    save_AccountID(Integer.valueOf(str_Result.split("‡", -1)[2].trim()));
                else
                    clear_AccountID();
            }
        }
        return success;
    }

    /**
     * Applies a user reply fetched elsewhere, in the same format as Xf_Sync_User, and returns true
     * whenever it does not throw. It differs in the flag: a blank or 0 flag sets NeedUpdateInfo
     * true and any other int sets it false, so "5‡ ‡77" gives NeedUpdateInfo false, clears Name
     * and stores AccountID 77. At least three ‡-parts are expected.
     */
    public boolean f_Sync_User(String _Vals) {
        //
        String str_Result = _Vals;
        //
        if (str_Result.trim().equals("-1")) {
            this.clear();
            new Data_Membership(context).clear();
            new Data_App(context).clear();
        }
        else {
            // The blank test runs first, so Integer.valueOf never receives an empty flag.
            if (!str_Result.split("‡", -1)[0].trim().isEmpty() && Integer.valueOf(str_Result.split("‡", -1)[0].trim()) != 0)
                save_NeedUpdateInfo(false);
            else
                save_NeedUpdateInfo(true);
            if (!str_Result.split("‡", -1)[1].trim().isEmpty())
                save_Name(str_Result.split("‡", -1)[1]);
            else
                clear_Name();
            if (!str_Result.split("‡", -1)[2].trim().isEmpty())
                save_AccountID(Integer.valueOf(str_Result.split("‡", -1)[2].trim()));
            else
                clear_AccountID();
        }
        return true;
    }

    /**
     * Uploads the whole forUse list in one POST. Any non-blank reply other than "-1" counts as
     * accepted: the local list is emptied and true is returned. On an IOException, a blank reply
     * or "-1" the list is kept, so a later call sends the same entries again.
     */
    public boolean f_Sync_ScanedStoresCodes_forUse() {
        boolean success = false;
        String str_Result = "";
        String url = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax/a7laSale/ScannedStoresCodes-forUse-Save/";
        try {
            // The list is URL-encoded so the whole string travels as one form value.
            str_Result = Common.ReadHttpConnection_POST(url,
                    "DvcType=11"
                            + "&Lang=" + context.getString(R.string.lang_Shortcut)
                            + "&UsrID=" + ID()
                            + "&ScannedCodes=" + URLEncoder.encode(ScanedStoresCodes_forUse(), "UTF-8")
            );
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        }
        if (str_Result == null || str_Result.trim().isEmpty()) {
            // No response from server
        }
        else {
            if (!str_Result.trim().equals("-1")) {
                // Success
                this.save_ScanedStoresCodes_forUse("");
                success = true;
            }
            else {
                // Server returned -1
            }
        }
        return success;
    }

    /**
     * Same flow as the forUse sync, but with the forInfo endpoint and list.
     */
    public boolean f_Sync_ScanedStoresCodes_forInfo() {
        boolean success = false;
        String str_Result = "";
        String url = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax/a7laSale/ScannedStoresCodes-forInfo-Save/";
        try {
            str_Result = Common.ReadHttpConnection_POST(url,
                    "DvcType=11"
                            + "&Lang=" + context.getString(R.string.lang_Shortcut)
                            + "&UsrID=" + ID()
                            + "&ScannedCodes=" + URLEncoder.encode(ScanedStoresCodes_forInfo(), "UTF-8")
            );
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        }
        if (str_Result == null || str_Result.trim().isEmpty()) {
            // No response from server
        }
        else {
            if (!str_Result.trim().equals("-1")) {
                // Success
                this.save_ScanedStoresCodes_forInfo("");
                success = true;
            }
            else {
                // Server returned -1
            }
        }
        return success;
    }
}
