/*
 * Posts user notifications through Common.notify_Alert and records that each one was shown. Every
 * method passes a fixed negative number, a localized title and description, and either an activity
 * class or an http link to open. Only when notify_Alert returns true does it set the matching
 * alerted flag in Data_Membership, Data_User or Data_App, and it returns that same result. A
 * failed post therefore leaves the flag unset, and the alert can be tried again.
 */
package life.a7la.a7lasale;

import android.content.Context;

import java.text.ParseException;

class Alerts {
	/**
	 * Used for string lookups and to build the data stores; it must be non-null before any method
	 * is called.
	 */
	Context context = null;

	// Constructor
	Alerts(Context _context) {
		this.context = _context;
	}

	// Functions

	// Membership
	public boolean Alert_Membership_Expr_Pre() throws ParseException {
		boolean Ret = true;
		// The pre-expiry membership alert sets only the Pre flag, and Alert_Membership_Expr_Post
		// sets a separate Post flag, so the two stages are tracked independently.
		if (Common.notify_Alert(
				-12,
				null,
				context.getString(R.string.notify_Membership_Expired_Pre_Title),
				context.getString(R.string.notify_Membership_Expired_Pre_Description),
				context, null, Membership.class, null, null, null, 1)) {
			Data_Membership data_Membership = new Data_Membership(context);
			data_Membership.update_setAlerted_Pre(true);
		} else {
			Ret = false;
		}
		return Ret;
	}
	public boolean Alert_Membership_Expr_Post() throws ParseException {
		boolean Ret = true;
		if (Common.notify_Alert(
				-13,
				null,
				context.getString(R.string.notify_Membership_Expired_Post_Title),
				context.getString(R.string.notify_Membership_Expired_Post_Description),
				context, null, Membership.class, null, null, null, 1)) {
			Data_Membership data_Membership = new Data_Membership(context);
			data_Membership.update_setAlerted_Post(true);
		} else {
			Ret = false;
		}
		return Ret;
	}

	// PersonalData
	public boolean Alert_PersonalData_NeedUpdate() {
		boolean Ret = true;
		if (Common.notify_Alert(
				-22,
				null,
				context.getString(R.string.notify_PersonalData_NeedUpdate_Title),
				context.getString(R.string.notify_PersonalData_NeedUpdate_Description),
				context, null, PersonalInfo.class, null, null, null, 1)) {
			Data_User data_User = new Data_User(context);
			data_User.save_Done_NeedPrsnlInfoAlert(true);
		} else {
			Ret = false;
		}

		return Ret;
	}

	// Activation
	public boolean Alert_Activation_Expr_Pre() {
		boolean Ret = true;
		if (Common.notify_Alert(
				-32,
				null,
				context.getString(R.string.notify_Activation_Expired_Pre_Title),
				context.getString(R.string.notify_Activation_Expired_Pre_Description),
				context, null, Activation.class, null, null, null, 1)) {
			Data_User data_User = new Data_User(context);
			data_User.save_Done_ActivationAlert_Pre(true);
		} else {
			Ret = false;
		}
		return Ret;
	}
	public boolean Alert_Activation_Expr_Post() {
		boolean Ret = true;
		if (Common.notify_Alert(
				-33,
				null,
				context.getString(R.string.notify_Activation_Expired_Post_Title),
				context.getString(R.string.notify_Activation_Expired_Post_Description),
				context, null, Activation.class, null, null, null, 1)) {
			Data_User data_User = new Data_User(context);
			data_User.save_Done_ActivationAlert_Post(true);
		} else {
			Ret = false;
		}
		return Ret;
	}

	// Apps Prevented
	public boolean Alert_PrevApp_Installed(String _PrevApp) {
		boolean Ret = true;
		if (Common.notify_Alert(
				-100 - Integer.valueOf(_PrevApp.split("‡")[0]).intValue(),
				null,
				context.getString(R.string.notify_PreventedApp_Installed_Title).replace("X1X", _PrevApp.split("‡")[1]),
				context.getString(R.string.notify_PreventedApp_Installed_Description).replace("X1X", _PrevApp.split("‡")[1]),
				context, "http://" + _PrevApp.split("‡")[3], null, null, null, null, 1)) {
			Data_App data_App = new Data_App(context);
			// The alerted flag is keyed by field 0; Checks.PrevApps_checkInstalled sets it back to
			// false once that package is no longer installed.
			data_App.update_PreventedApps_setAlerted(_PrevApp.split("‡")[0], true);
		} else {
			Ret = false;
		}
		return Ret;
	}

	// Tracking
	public boolean Alert_TrackOnAt_Error() {
		boolean Ret = true;
		if (Common.notify_Alert(
				-51,
				null,
				context.getString(R.string.notify_TrackOnAt_Error_Title),
				context.getString(R.string.notify_TrackOnAt_Error_Description),
				context, null, MainActivity.class, null, null, null, 1)) {
			Data_User data_User = new Data_User(context);
			data_User.save_Done_TrackOnAtAlert(true);
		} else {
			Ret = false;
		}
		return Ret;
	}

	// App
	public boolean Alert_LeastVrsn() {
		boolean Ret = true;
		// Opens the app's download address instead of an activity;
		// Checks.LeastVrsn_checkNeedUpgrade clears the flag set here once the installed version is
		// high enough.
		if (Common.notify_Alert(
				-61,
				null,
				context.getString(R.string.notify_NeedUpgrade_Title),
				context.getString(R.string.notify_NeedUpgrade_Description),
				context, "http://" + context.getString(R.string.url_a7laSale_app), null, null, null, null, 1)) {
			Data_User data_User = new Data_User(context);
			data_User.save_Done_LeastVrsnAlert(true);
		} else {
			Ret = false;
		}
		return Ret;
	}
}
