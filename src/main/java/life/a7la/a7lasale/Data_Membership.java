/*
 * Keeps a device-local copy of the user's memberships in the private "MembershipInfo" preferences
 * and refreshes it from the server. Countries live under one key as "¶"-separated "country;date"
 * records. Each country's parts live under "Mem_" plus the trimmed country name as
 * "partNum;date;preAlerted;postAlerted" records, with the two alert flags stored as numbers read
 * back by Common.StringToBool. Xf_Sync fetches the list over HTTP, while f_Sync applies a response
 * string the caller already has. Both wipe the stored lists, rebuild them through add_Countries
 * and add_Membership_Part, record the server's sync time, then adjust the user's current
 * membership country.
 */
package life.a7la.a7lasale;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;

class Data_Membership {


    /**
     * Kept so that Data_App instances can be created on demand, for the notify period and the
     * secret ints.
     */
    Context context;
    /**
     * Preferences opened once in the constructor; every read and write in this class goes through
     * it, and writes use commit(), which writes synchronously.
     */
    SharedPreferences Data;


    Data_Membership(Context _context){
        context=_context;
        Data=f_Data();
    }


    public SharedPreferences f_Data() {

        return context.getSharedPreferences("MembershipInfo", Context.MODE_PRIVATE);

    }

    //==================  Countries  =========================================================

    public String Countries() {
        return Data.getString("Countries", "");
    }

    public String[] Countries_arr() {
        // "".split("¶") gives one empty element, so the empty check is what turns "no countries"
        // into a zero-length array instead of one blank record.
        return Data.getString("Countries", "").isEmpty() ? new String[0] : Data.getString("Countries", "").split("¶");
    }

    public String CountriesAbrs() {
        String str_retVal = "";

        String[] arr_Countries = Countries_arr();
        for (int i = 0; i < arr_Countries.length; i++) {

            // A separator is added only once something non-blank has been collected, so the result
            // never starts with "¶".
            str_retVal += !str_retVal.trim().isEmpty() ? "¶" : "";
            str_retVal += arr_Countries[i].split(";")[0];
        }

        return str_retVal;
    }

    /**
     * Matches on the first field, trimmed and case-insensitive, and returns the raw second field
     * (the country's date); null when nothing matches. A matching record without a ";" throws
     * ArrayIndexOutOfBoundsException.
     */
    public String Country_ExprOn(String _Country) {

        String[] arr_Countries = Countries_arr();
        if (arr_Countries.length > 0) {
            for (int i = 0; i < arr_Countries.length; i++) {
                if (arr_Countries[i].split(";")[0].trim().toLowerCase().equals(_Country.trim().toLowerCase())) {
                    return arr_Countries[i].split(";")[1];
                }
            }
        }

        return null;
    }

    public void save_Countries(String _Countries) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("Countries", _Countries);
        editor.commit();
    }

    /**
     * Merges one "country;date" record into the list, keyed case-insensitively on the country. A
     * new country is appended at the end. A known one keeps its position and ends up with
     * whichever date is later. Throws ParseException if either date fails Common.dateFormat.
     */
    public void add_Countries(String _Country) throws ParseException {

        String str_Curr = Countries();

        String str_Add = "";

        if (str_Curr.trim().isEmpty()) {

            str_Add = _Country;

        } else {

            String[] arr_Curr = str_Curr.split("¶");
            boolean bool_NewExists = false;

            for (int i = 0; i < arr_Curr.length; i++) {
                if (!arr_Curr[i].split(";")[0].trim().toLowerCase().equals(_Country.split(";")[0].trim().toLowerCase())) {

                    str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                    str_Add += arr_Curr[i];

                } else {

                    bool_NewExists = true;

                    // Only a strictly later date replaces the stored record, so an equal or
                    // earlier date keeps the existing one.
                    if (Common.dateFormat.parse(_Country.split(";")[1]).after(Common.dateFormat.parse(arr_Curr[i].split(";")[1]))) {

                        str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                        str_Add += _Country;

                    } else {

                        str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                        str_Add += arr_Curr[i];
                    }
                }
            }

            if (!bool_NewExists) {

                str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                str_Add += _Country;
            }
        }

        save_Countries(str_Add);
    }

    public void clear_Countries() {

        SharedPreferences.Editor editor = Data.edit();
        editor.remove("Countries");
        editor.commit();
    }

    //=====================  MemberParts  ====================================================

    public String Membership_Parts(String _Country) {
        // The key uses the trimmed country as given, without lowercasing, so the name's case
        // selects a different key even though country matching elsewhere ignores case.
        return Data.getString("Mem_" + _Country.trim(), "");
    }

    public String[] Membership_Parts_arr(String _Country) {
        return Membership_Parts(_Country).isEmpty() ? new String[0] : Membership_Parts(_Country).split("¶");
    }

    public String Membership_Part_ExprOn(String _Country, String _Membership_Part_Num) {

        String[] arr_Membership_Parts = Membership_Parts_arr(_Country);
        if (arr_Membership_Parts.length > 0) {
            for (int i = 0; i < arr_Membership_Parts.length; i++) {
                if (arr_Membership_Parts[i].split(";")[0].trim().toLowerCase().equals(_Membership_Part_Num.trim().toLowerCase())) {
                    return arr_Membership_Parts[i].split(";")[1];
                }
            }
        }

        return null;
    }

    /**
     * Reads the third field (the pre-expiry alert flag) of the matching part. Returns false when
     * the country or part is absent; throws if the record has fewer than three fields.
     */
    public boolean Membership_Part_AlertedPreExpr(String _Country, String _Membership_Part_Num) {
        boolean bool_retVal = false;

        String[] arr_Membership_Parts = Membership_Parts_arr(_Country);
        if (arr_Membership_Parts.length > 0) {
            for (int i = 0; i < arr_Membership_Parts.length; i++) {
                if (arr_Membership_Parts[i].split(";")[0].trim().toLowerCase().equals(_Membership_Part_Num.trim().toLowerCase())) {
                    return Common.StringToBool(arr_Membership_Parts[i].split(";")[2]);
                }
            }
        }

        return bool_retVal;
    }

    public boolean Membership_Part_AlertedPostExpr(String _Country, String _Membership_Part_Num) {
        boolean bool_retVal = false;

        String[] arr_Membership_Parts = Membership_Parts_arr(_Country);
        if (arr_Membership_Parts.length > 0) {
            for (int i = 0; i < arr_Membership_Parts.length; i++) {
                if (arr_Membership_Parts[i].split(";")[0].trim().toLowerCase().equals(_Membership_Part_Num.trim().toLowerCase())) {
                    return Common.StringToBool(arr_Membership_Parts[i].split(";")[3]);
                }
            }
        }

        return bool_retVal;
    }

    /**
     * Walks every stored country and each of its parts and returns true at the first part whose
     * pre-expiry flag is set; false when nothing is stored.
     */
    public boolean Membership_Parts_AlertedExprPre_Any() {

        boolean bool_retVal = false;

        String[] arr_Countries = Countries_arr();
        for (int i = 0; i< arr_Countries.length ; i++) {

            String[] arr_MemParts=Membership_Parts_arr(arr_Countries[i].split(";")[0]);
            for (int y=0; y< arr_MemParts.length; y++){
                if (Common.StringToBool(arr_MemParts[y].split(";")[2])){
                    return true;
                }
            }

        }

        return bool_retVal;
    }

    public boolean Membership_Parts_AlertedExprPost_Any() {

        boolean bool_retVal = false;

        String[] arr_Countries = Countries_arr();
        for (int i = 0; i< arr_Countries.length ; i++) {

            String[] arr_MemParts=Membership_Parts_arr(arr_Countries[i].split(";")[0]);
            for (int y=0; y< arr_MemParts.length; y++){
                if (Common.StringToBool(arr_MemParts[y].split(";")[3])){
                    return true;
                }
            }

        }

        return bool_retVal;
    }

    public void save_Membership_Parts(String _Country, String _Membership_Parts) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("Mem_" + _Country.trim(), _Membership_Parts);
        editor.commit();
    }

    /**
     * Joins the parts with "¶" the same way the other builders do, then stores them; an empty
     * array stores "".
     */
    public void save_Membership_Parts(String _Country, String[] _Membership_Parts) {

        String str_MemParts = "";

        for (int i = 0; i < _Membership_Parts.length; i++) {

            str_MemParts += !str_MemParts.trim().isEmpty() ? "¶" : "";
            str_MemParts += _Membership_Parts[i];
        }

        save_Membership_Parts(_Country, str_MemParts);
    }

    /**
     * The same keep-the-later-date merge as add_Countries, applied to one country's parts and
     * keyed on the part number.
     */
    public void add_Membership_Part(String _Country, String _Membership_Parts) throws ParseException {

        String str_Curr = Membership_Parts(_Country);

        String str_Add = "";

        if (str_Curr.trim().isEmpty()) {

            str_Add = _Membership_Parts;

        } else {

            String[] arr_Curr = str_Curr.split("¶");
            boolean bool_NewExists = false;

            for (int i = 0; i < arr_Curr.length; i++) {
                if (!arr_Curr[i].split(";")[0].trim().toLowerCase().equals(_Membership_Parts.split(";")[0].trim().toLowerCase())) {

                    str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                    str_Add += arr_Curr[i];

                } else {

                    bool_NewExists = true;

                    if (Common.dateFormat.parse(_Membership_Parts.split(";")[1]).after(Common.dateFormat.parse(arr_Curr[i].split(";")[1]))) {

                        str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                        str_Add += _Membership_Parts;

                    } else {

                        str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                        str_Add += arr_Curr[i];
                    }
                }
            }

            if (!bool_NewExists) {

                str_Add += !str_Add.trim().isEmpty() ? "¶" : "";
                str_Add += _Membership_Parts;
            }
        }

        save_Membership_Parts(_Country, str_Add);
    }

    public void clear_Membership_Parts(String _Country) {

        SharedPreferences.Editor editor = Data.edit();
        editor.remove("Mem_" + _Country.trim());
        editor.commit();
    }

    /**
     * Sets the pre-expiry flag to _Alerted for each part whose date Common.On_Passed accepts
     * together with the app's MemNotifyExpPeriod. Other parts are left unchanged.
     */
    public void update_setAlerted_Pre(boolean _Alerted) throws ParseException {

        String[] arr_Countries=Countries_arr();
        for (int i=0; i< arr_Countries.length; i++) {

            String[] arr_MemParts = Membership_Parts_arr(arr_Countries[i].split(";")[0]);
            for (int y = 0; y < arr_MemParts.length; y++) {

                if (Common.On_Passed(arr_MemParts[y].split(";")[1],new Data_App(context).MemNotifyExpPeriod())) {

                    // The record is rebuilt from fields 0, 1 and 3, so anything after the fourth
                    // field is dropped.
                    arr_MemParts[y] = arr_MemParts[y].split(";")[0] + ";" + arr_MemParts[y].split(";")[1] + ";" + String.valueOf(Common.BoolToInt(_Alerted)) + ";" + arr_MemParts[y].split(";")[3];
                }
            }

            // Each country's list is written back even when no part changed.
            save_Membership_Parts(arr_Countries[i].split(";")[0], arr_MemParts);
        }
    }

    public void update_setAlerted_Post(boolean _Alerted) throws ParseException {

        String[] arr_Countries=Countries_arr();
        for (int i=0; i< arr_Countries.length; i++) {

            String[] arr_MemParts = Membership_Parts_arr(arr_Countries[i].split(";")[0]);
            for (int y = 0; y < arr_MemParts.length; y++) {

                // Uses the one-argument Common.On_Passed, with no notify period, to pick the parts
                // whose post-expiry flag is set.
                if (Common.On_Passed(arr_MemParts[y].split(";")[1])) {

                    arr_MemParts[y] = arr_MemParts[y].split(";")[0] + ";" + arr_MemParts[y].split(";")[1] + ";" + arr_MemParts[y].split(";")[2] + ";" + String.valueOf(Common.BoolToInt(_Alerted));
                }
            }

            save_Membership_Parts(arr_Countries[i].split(";")[0], arr_MemParts);
        }
    }

    //========================  LastSync  =======================================================

    public String LastSyncOnAt_Srvr() {
        // The fixed default is what the first sync sends as LastSyncOnAt when no server time has
        // been saved yet.
        return Data.getString("LastSyncOnAt_Srvr", "1 jan 2000");
    }

    public void save_LastSyncOnAt_Srvr(String _LastSyncOnAt_Srvr) {
        SharedPreferences.Editor editor = Data.edit();
        editor.putString("LastSyncOnAt_Srvr", _LastSyncOnAt_Srvr);
        editor.commit();
    }

    //===========================================================================================

    public void clear_Memberships(){

        new Data_App(context).clear_SecretInts();

        String str_Countries_Curr = Countries();
        if (!str_Countries_Curr.trim().isEmpty()) {

            String[] arr_Countries_Curr = str_Countries_Curr.split("¶");

            for (int i = 0; i < arr_Countries_Curr.length; i++) {
                clear_Membership_Parts(arr_Countries_Curr[i].split(";")[0]);
            }

            clear_Countries();
        }


    }

    /**
     * Unlike clear_Memberships, this wipes every key in the file, including the last-sync time, so
     * the next Xf_Sync sends the default timestamp.
     */
    public void clear() {

        new Data_App(context).clear_SecretInts();

        SharedPreferences.Editor editor = Data.edit();
        editor.clear();
        editor.commit();
    }

    //=======================  Xf_Sync  =========================================================

    public boolean Xf_Sync() throws ParseException {

        boolean bool_retVal = false;

        Data_User data_User = new Data_User(context);

        String str_Result;

        try {
            // Only the two timestamps are URL-encoded; the device ID, language and user/account
            // IDs are appended as they are. The device time is formatted with
            // Common.datetimeFormat.
            str_Result = Common.ReadHttpConnection_POST("https://" + context.getString(R.string.url_a7laLife_website) +"/ajax/a7laSale/Memberships-Get/?wSrvrOnAt=1",
                    "DvcType=11&DvcSerial=" + Common.Device_ID(context) +
                            "&Lang=" + context.getString(R.string.lang_Shortcut) +
                            "&UsrID=" + data_User.ID() +
                            "&AcntID=" + data_User.AccountID() +
                            "&LastSyncOnAt=" + URLEncoder.encode(LastSyncOnAt_Srvr(), "UTF-8")+
                            "&DvcOnAt=" + URLEncoder.encode(Common.datetimeFormat.format(Calendar.getInstance().getTime()),"UTF-8"));
        }
        catch (IOException e) {
            // On a network failure it returns false and stored data is left untouched.
            e.printStackTrace();
            return bool_retVal;
        }

        // An empty reply, or one without a "Ÿ" separator, also returns false without touching
        // stored data.
        if (str_Result != null && !str_Result.trim().isEmpty() && str_Result.split("Ÿ").length >= 2) {

            // Response: server time, then "Ÿ", then records separated by "¶";
            // "_" keeps the stored memberships, "~" clears them without adding any
            final String str_SyncServerOnAt_new = str_Result.split("Ÿ")[0];
            str_Result = str_Result.split("Ÿ")[1];

            if (!str_Result.trim().equals("_")) {

                // Stored memberships are wiped before the new records are added, so the merges
                // below only combine duplicates that arrive in the same response.
                clear_Memberships();

                if (!str_Result.trim().equals("~")) {

                    final String[] arr_Result = str_Result.split("¶");

                    for (int i = 0; i < arr_Result.length; i++) {
                        // Each record reads "country;partNum;date". Example: "AB;1;D1" then
                        // "AB;2;D2" with D2 later leaves the country as "AB;D2" and Mem_AB as
                        // "1;D1;0;0¶2;D2;0;0", with both alert flags reset to 0.
                        add_Countries(arr_Result[i].split(";")[0] + ";" + arr_Result[i].split(";")[2]);
                        add_Membership_Part(arr_Result[i].split(";")[0], arr_Result[i].split(";")[1] + ";" + arr_Result[i].split(";")[2] + ";0;0");
                    }
                }

                // If the secret-int sync fails, it returns false before the server time is saved,
                // so the next call asks again from the previous LastSyncOnAt even though the
                // memberships were already replaced.
                if (!new Data_App(context).Xf_Sync_ScrtInts()) {
                    return bool_retVal;
                }
            }

            // Saved only after a successful apply, and also on "_", so an unchanged reply still
            // advances the sync time.
            save_LastSyncOnAt_Srvr(str_SyncServerOnAt_new);

            final String[] arr_Countries=Countries_arr();
            // With no countries the current membership country is blanked. With exactly one it
            // becomes that country, trimmed. With several, the stored choice is left as it was.
            if (arr_Countries.length<=0){
                data_User.save_CurrMemCntry("");
            }else {
                final String str_CurrMemCntry=data_User.CurrMemCntry();
                int i=0;
                while (i< arr_Countries.length){
                    if (str_CurrMemCntry.trim().toLowerCase().equals(arr_Countries[i].split(";")[0].trim().toLowerCase())){
                        break;
                    }
                    i++;
                }
                if (arr_Countries.length==1){
                    data_User.save_CurrMemCntry(arr_Countries[0].split(";")[0].trim());
                }
            }

            bool_retVal = true;
        }

        return bool_retVal;
    }

    /**
     * Applies an already-fetched response in the same format as Xf_Sync, but without the network
     * call or the secret-int sync, and always returns true. _Vals must contain "Ÿ" followed by a
     * body; otherwise split("Ÿ")[1] throws ArrayIndexOutOfBoundsException.
     */
    public boolean f_Sync(String _Vals) throws ParseException {

        Data_User data_User = new Data_User(context);

        String str_Result_ALL=_Vals;

        final String str_SyncServerOnAt_new = str_Result_ALL.split("Ÿ")[0];
        String str_Result = str_Result_ALL.split("Ÿ")[1];

        if (!str_Result.trim().equals("_")) {

            // As in Xf_Sync, this wipe also clears Data_App's secret ints, and this method does
            // not resync them.
            clear_Memberships();

            if (!str_Result.trim().equals("~")) {

                final String[] arr_Result = str_Result.split("¶");

                for (int i = 0; i < arr_Result.length; i++) {
                    add_Countries(arr_Result[i].split(";")[0] + ";" + arr_Result[i].split(";")[2]);
                    add_Membership_Part(arr_Result[i].split(";")[0], arr_Result[i].split(";")[1] + ";" + arr_Result[i].split(";")[2] + ";0;0");
                }
            }
        }

        // Saved unconditionally, because this path has no failure branch after parsing.
        save_LastSyncOnAt_Srvr(str_SyncServerOnAt_new);

        // The same rule for the current membership country as in Xf_Sync: blank when no countries
        // remain, set when exactly one does, otherwise unchanged.
        final String[] arr_Countries=Countries_arr();
        if (arr_Countries.length<=0){
            data_User.save_CurrMemCntry("");
        }else {
            final String str_CurrMemCntry=data_User.CurrMemCntry();
            int i=0;
            while (i< arr_Countries.length){
                if (str_CurrMemCntry.trim().toLowerCase().equals(arr_Countries[i].split(";")[0].trim().toLowerCase())){
                    break;
                }
                i++;
            }
            if (arr_Countries.length==1){
                data_User.save_CurrMemCntry(arr_Countries[0].split(";")[0].trim());
            }
        }

        return true;
    }

}
