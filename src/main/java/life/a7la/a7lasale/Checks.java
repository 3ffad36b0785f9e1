/*
 * Derives the app's gating state from stored dates, flags and the installed package. Each check
 * tests a stored expiry or timestamp with Common.On_Passed or OnAt_Passed and writes the outcome
 * into Data_User. When a condition clears, it also resets the matching Done alert flag so that
 * Alerts can fire again later. check_ALL and check_FLY combine the checks, the PrePost methods
 * return 0, 1 or 2 to pick a pre or post alert, and MustGoTo maps the stored flags to a screen
 * number.
 */
package life.a7la.a7lasale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.util.Date;

class Checks {
	Context context = null;

	// Constructor
	Checks(Context _context) {
		this.context = _context;
	}

	// Functions
	public boolean check_ALL() throws ParseException, PackageManager.NameNotFoundException {
		// Uses the non-short-circuit & so every check runs and writes its flags even after an
		// earlier one fails. It returns true only when nothing is expired, no prevented app is
		// installed, no upgrade is needed, tracking is healthy and the package name matches.
		return (
				!Memberships_checkExpired_All() &
				!Activation_checkExpired() &
				(PrevApps_checkInstalled(null).length <= 0) &
				!LeastVrsn_checkNeedUpgrade() &
				!TrackOnAt_checkError() &
				!TrackOnAt_checkStopped() &
				!isClonned()
		);
	}
	/**
	 * A lighter set without the prevented-app, version and package-name checks; each check still
	 * runs for its side effects.
	 */
	public boolean check_FLY() throws ParseException, PackageManager.NameNotFoundException {
		return (
				!Memberships_checkExpired_All() &
				!Activation_checkExpired() &
				!TrackOnAt_checkError() &
				!TrackOnAt_checkStopped()
		);
	}
	public boolean Activation_checkExpired() throws ParseException {
		boolean Ret = true;
		// When expired, NeedActivation is set and true is returned. Otherwise the need flag and
		// the post alert flag are cleared, so a later expiry alerts again.
		if (Common.On_Passed(new Data_User(context).ActivationExprOn())) {
			new Data_User(context).save_NeedActivation(true);
		}else{
			new Data_User(context).save_NeedActivation(false);
			new Data_User(context).save_Done_ActivationAlert_Post(false);
			Ret = false;
		}
		return Ret;
	}
	public boolean Activation_checkExpiredPre() throws ParseException {
		boolean Ret = false;
		// Uses the same stored expiry, but passes ActvNotifyExpPeriod as the second argument to
		// On_Passed; outside that window the pre alert flag is cleared.
		if (Common.On_Passed(new Data_User(context).ActivationExprOn(), new Data_App(context).ActvNotifyExpPeriod())) {
			Ret = true;
		}else{
			new Data_User(context).save_Done_ActivationAlert_Pre(false);
		}
		return Ret;
	}
	/**
	 * Returns 2 when activation has expired and the post alert is not done, and 1 when it has not
	 * expired but the pre test passes and the pre alert is not done. Otherwise it returns 0,
	 * including when activation has expired and the post alert is already done.
	 */
	public int Activation_checkExprd_CheckNeedAlert_PrePost() throws ParseException {
		if(Activation_checkExpired()){
			if(!new Data_User(context).Done_ActivationAlert_Post())
			{
				 return 2;
			}
		}else if(Activation_checkExpiredPre()){
			if(!new Data_User(context).Done_ActivationAlert_Pre())
			{
				return 1;
			}
		}
		return 0;
	}
	public boolean Memberships_checkExpired_All() throws ParseException{
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_Countries = data_Membership.Countries_arr();
		int x;
		// Stops at the first country, keyed by its text before ';', that has not expired, so x
		// reaches the array length only if every country has expired. With countries A and B where
		// B is still valid, x stops at 1 and the result is false. An empty country list counts as
		// all expired and sets NeedMembership.
		for (x = 0; x < arr_Countries.length; x++) {
			if(!Membership_checkExpired(arr_Countries[x].split(";")[0]))break;
		}
		if(x == arr_Countries.length) {
			Ret = true;
		}else{
			new Data_User(context).save_NeedMembership(false);
		}
		if(Ret){
			new Data_User(context).save_NeedMembership(true);
		}
		return Ret;
	}
	public boolean Memberships_checkExpired_Any() throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_Countries = data_Membership.Countries_arr();
		int x;
		for (x = 0; x < arr_Countries.length; x++) {
			if(Membership_checkExpired(arr_Countries[x].split(";")[0])){
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	public boolean Membership_checkExpired(String _Country) throws ParseException {
		return Common.On_Passed(new Data_Membership(context).Country_ExprOn(_Country));

	}
	public boolean Membership_Part_Exist(String _Country, String _MemPart_Num){
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_MemParts = data_Membership.Membership_Parts_arr(_Country);
		for (int x = 0; x < arr_MemParts.length; x++) {
			// Part numbers are compared on the first ';' field, trimmed and lower-cased on both
			// sides.
			if(arr_MemParts[x].split(";")[0].trim().toLowerCase().equals(_MemPart_Num.trim().toLowerCase())){
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	public boolean Membership_Part_checkExpired(String _Country, String _PartNum) throws ParseException {
		return Common.On_Passed(new Data_Membership(context).Membership_Part_ExprOn(_Country, _PartNum));
	}
	public boolean Membership_Parts_checkExpired_All(String _Country) throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_MemParts = data_Membership.Membership_Parts_arr(_Country);
		int x;
		// Uses the same all-expired loop as for countries but writes no flags; a country with no
		// parts returns true.
		for (x = 0; x < arr_MemParts.length; x++) {
			if(!Membership_Part_checkExpired(_Country, arr_MemParts[x].split(";")[0]))break;
		}
		if(x == arr_MemParts.length) {
			Ret = true;
		}
		return Ret;
	}
	public boolean Membership_Parts_checkExpired_Any(String _Country) throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_MemParts = data_Membership.Membership_Parts_arr(_Country);
		int x;
		for (x = 0; x < arr_MemParts.length; x++) {
			if(Membership_Part_checkExpired(_Country, arr_MemParts[x].split(";")[0])) {
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	public boolean Membership_Parts_checkExpired_Any() throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_Countries = data_Membership.Countries_arr();
		int x;
		for (x = 0; x < arr_Countries.length; x++) {
			if(Membership_Parts_checkExpired_Any(arr_Countries[x].split(";")[0])){
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	public boolean Membership_Part_checkExpiredPre(String _Country, String _PartNum) throws ParseException {
		return Common.On_Passed(new Data_Membership(context).Membership_Part_ExprOn(_Country, _PartNum), new Data_App(context).MemNotifyExpPeriod());
	}
	public boolean Membership_Parts_checkExpiredPre_Any(String _Country) throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_MemParts = data_Membership.Membership_Parts_arr(_Country);
		int x;
		for (x = 0; x < arr_MemParts.length; x++) {
			if(Membership_Part_checkExpiredPre(_Country, arr_MemParts[x].split(";")[0])) {
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	public boolean Membership_Parts_checkExpiredPre_Any() throws ParseException {
		boolean Ret = false;
		Data_Membership data_Membership = new Data_Membership(context);
		String[] arr_Countries = data_Membership.Countries_arr();
		int x;
		for (x = 0; x < arr_Countries.length; x++) {
			if(Membership_Parts_checkExpiredPre_Any(arr_Countries[x].split(";")[0])){
				Ret = true;
				break;
			}
		}
		return Ret;
	}
	/**
	 * Uses the same 2/1/0 scheme as activation, applied to all membership parts and to the
	 * any-part alerted flags of Data_Membership.
	 */
	public int Membership_Parts_checkExprd_CheckNeedAlert_PrePost() throws ParseException {
		if(Membership_Parts_checkExpired_Any()){
			if(!new Data_Membership(context).Membership_Parts_AlertedExprPost_Any())
			{
				return 2;
			}
		}else if(Membership_Parts_checkExpiredPre_Any()){
			if(!new Data_Membership(context).Membership_Parts_AlertedExprPre_Any())
			{
				return 1;
			}
		}
		return 0;
	}
	public String[] PrevApps_checkInstalled(String _Alerted_X) {
		Data_App data_App = new Data_App(context);
		String	str_Ret = "",
				arr_Ret[] = new String[0],
				arr_PrevApps[] = data_App.PreventedApps();
		for (int z = 0; z < arr_PrevApps.length; z++) {
			// A null _Alerted_X considers every record; otherwise only records whose field 4
			// converts to the same boolean as _Alerted_X are considered. Field 2 is the package
			// name tested for installation.
			if (_Alerted_X == null || Common.StringToBool(arr_PrevApps[z].split("‡")[4]) == Common.StringToBool(_Alerted_X)) {
				if (Common.isPackageInstalled(context, arr_PrevApps[z].split("‡")[2])) {
					// Matches are joined with ¶ and split back into an array; an uninstalled
					// package has its alerted flag cleared so a reinstall alerts again.
					str_Ret += (str_Ret.trim().isEmpty() ? "" : "¶");
					str_Ret += arr_PrevApps[z];
				} else {
					data_App.update_PreventedApps_setAlerted(arr_PrevApps[z].split("‡")[0], false);
				}
			}
		}
		if (!str_Ret.trim().isEmpty()) {
			new Data_User(context).save_HasPrevApps(true);
			arr_Ret = str_Ret.split("¶");
		} else if (_Alerted_X == null) {
			new Data_User(context).save_HasPrevApps(false);
			new Data_User(context).save_Done_HasPrevAppsAlert(false);
		}
		return arr_Ret;
	}
	public boolean TrackOnAt_checkError() throws ParseException {
		boolean Ret = true;
		Data_User data_User = new Data_User(context);
		// Once HasTrackOnAtErr is stored, this returns true without re-checking. Otherwise, if
		// OnAt_Passed rejects the stored TrackOnAt, the error is recorded. If it accepts it,
		// TrackOnAt is refreshed to the current time and the alert flag is cleared.
		if (!data_User.HasTrackOnAtErr()) {
			if (!Common.OnAt_Passed(new Data_User(context).TrackOnAt())) {
				new Data_User(context).save_HasTrackOnAtErr(true);
			} else {
				new Data_User(context).save_TrackOnAt(Common.datetimeFormat.format(new Date()));
				new Data_User(context).save_Done_TrackOnAtAlert(false);
				Ret = false;
			}
		}
		return Ret;
	}
	public boolean TrackOnAt_checkStopped() throws ParseException {
		boolean Ret = true;
		Data_User data_User = new Data_User(context);
		// Passes -1 to OnAt_Passed; a true result stores HasTrackOnAtErr, which
		// TrackOnAt_checkError then keeps reporting.
		if (Common.OnAt_Passed(data_User.TrackOnAt(), -1)) {
			new Data_User(context).save_HasTrackOnAtErr(true);
		} else {
			Ret = false;
		}
		return Ret;
	}
	public boolean LeastVrsn_checkNeedUpgrade() throws PackageManager.NameNotFoundException {
		boolean Ret = true;
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// LeastVersion is cast to int. For example, with LeastVersion 41, a versionCode of 40 sets
		// NeedAppUpgrade, while 41 or higher clears it and its alert flag.
		if (pInfo.versionCode < (int) new Data_App(context).LeastVersion()){
			new Data_User(context).save_NeedAppUpgrade(true);
		}else{
			new Data_User(context).save_NeedAppUpgrade(false);
			new Data_User(context).save_Done_LeastVrsnAlert(false);
			Ret = false;
		}
		return Ret;
	}
	public boolean isClonned() throws ParseException {
		boolean Ret = true;
		// Any trimmed package name other than this fixed one returns true and forces
		// NeedActivation.
		if (context.getPackageName().trim().equals("life.a7la.a7lasale")) {
			Ret = false;
		} else {
			new Data_User(context).save_NeedActivation(true);
		}
		return Ret;
	}
	public int MustGoTo(){
		Data_App data_App = new Data_App(context);
		Data_User data_User = new Data_User(context);
		Data_Membership data_Membership = new Data_Membership(context);

		// Returns 1 unless the user has a positive ID, needs no login and has no incomplete login.
		// After that, the first match wins in the order 2, 3, 6, 4, 5, and 0 means nothing
		// matched. The Need flags count only while Data_App is not initialized, but the HasInComp
		// flags and the tracking error count always.
		if(data_User.ID() > 0 && !data_User.NeedLogin() && !data_User.HasInComp_Log()) {
			if ((!data_App.Initialized() && data_User.NeedMembership()) || data_User.HasInComp_Mem()) {
				return 2;
			}
			if ((!data_App.Initialized() && data_User.NeedUpdateInfo()) || data_User.HasInComp_PD()) {
				return 3;
			}
			if(!data_App.Initialized() && data_User.NeedCollectBonus()){
				return 6;
			}
			if ((!data_App.Initialized() && data_User.NeedActivation()) || data_User.HasInComp_Act() || data_User.HasTrackOnAtErr()) {
				return 4;
			}
			if ((data_User.CurrMemCntry().trim().isEmpty())){
				return 5;
			}
		}else return 1;


		return 0;
	}
}
