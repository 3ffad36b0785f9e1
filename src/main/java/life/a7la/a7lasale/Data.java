/*
 * Synchronizes the local stores with the server. Each f_ method builds a form-encoded POST body
 * carrying the device serial, organization, language and user ids, and sends it through
 * Common.ReadHttpConnection_POST. It then passes Ÿ-separated sections of the reply to Data_App,
 * Data_User and Data_Membership. A method returns false on an IOException and, except for
 * f_Sync_CheckValid and f_Sync_Basic, which also return false, on an empty reply.
 */
package life.a7la.a7lasale;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;

public class Data {
	Context context = null;

	/**
	 * Shared stores created once in the constructor and reused by every sync method.
	 */
	public Data_App data_App = null;
	public Data_User data_User = null;
	public Data_Membership data_Membership = null;

	// Constructor
	Data(Context _context) {
		this.context = _context;
		data_App = new Data_App(context);
		data_User = new Data_User(context);
		data_Membership = new Data_Membership(context);
	}

	// Functions
	public boolean f_Sync_CheckValid() {
		boolean Ret = false;
		String 	strURL = "",
				strItems = "",
				str_Result = "";

		try {
			// strURL
			strURL = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax-APP/a7laSale/Check-Valid/";
			// Items
			strItems = "DvcType=11";
			strItems += "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8");
			strItems += "&Type=1";
			strItems += "&OrgID=" + context.getString(R.string.org_ID);
			strItems += "&Lang=" + context.getString(R.string.lang_Shortcut);
			strItems += "&UsrID=" + data_User.ID();
			strItems += "&AcntID=" + data_User.AccountID();
			strItems += "&Cntry=" + data_User.CurrMemCntry();

			str_Result = Common.ReadHttpConnection_POST(strURL, strItems);
		} catch (IOException e) {
			e.printStackTrace();
			return Ret;
		}

		// Any non-empty reply returns true; a reply of -1 first clears the user, membership and
		// app stores.
		if(str_Result != null && !str_Result.trim().isEmpty())
		{
			if(str_Result.trim().equals("-1")) {
				new Data_User(context).clear();
				new Data_Membership(context).clear();
				new Data_App(context).clear();
			}
			Ret = true;
		}
		return Ret;
	}
	public boolean f_Sync_Basic() {
		boolean Ret = false;
		String 	strURL = "",
				strItems = "",
				str_Result = "";

		try {
			// strURL
			strURL = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax-APP/a7laSale/Basic-sync/";
			// Items
			strItems = "DvcType=11";
			strItems += "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8");
			strItems += "&Type=1";
			strItems += "&OrgID=" + context.getString(R.string.org_ID);
			strItems += "&Lang=" + context.getString(R.string.lang_Shortcut);
			strItems += "&UsrID=" + data_User.ID();

			str_Result = Common.ReadHttpConnection_POST(strURL, strItems);
		} catch (IOException e) {
			e.printStackTrace();
			return Ret;
		}

		if(str_Result != null && !str_Result.trim().isEmpty())
		{
			// The whole reply is passed to Data_User.f_Sync_User without splitting.
			data_User.f_Sync_User(str_Result);
			Ret = true;
		}
		return Ret;
	}
	public boolean f_sync_Memberships() throws ParseException {
		boolean Ret = true;
		String 	strURL = "",
				strItems = "",
				str_Result_All = "";

		try {
			// strURL
			strURL = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax-APP/a7laSale/Memberships-sync/";
			// Items
			strItems = "DvcType=11";
			strItems += "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8");
			strItems += "&Type=1";
			strItems += "&OrgID=" + context.getString(R.string.org_ID);
			strItems += "&Lang=" + context.getString(R.string.lang_Shortcut);
			strItems += "&UsrID=" + data_User.ID();
			strItems += "&AcntID=" + data_User.AccountID();
			strItems += "&LastSyncOnAt=" + URLEncoder.encode(data_Membership.LastSyncOnAt_Srvr(), "UTF-8");
			strItems += "&DvcOnAt=" + URLEncoder.encode(Common.datetimeFormat.format(Calendar.getInstance().getTime()), "UTF-8");

			str_Result_All = Common.ReadHttpConnection_POST(strURL, strItems);
		} catch (IOException e) {
			e.printStackTrace();
			// A network or encoding failure returns false at once, leaving every store untouched.
			return false;
		}

		if(str_Result_All != null && !str_Result_All.trim().isEmpty())
		{
			int AllStrParts = 4;
			// Each section is applied only if present: section 1 goes to the user, sections 0 and
			// 2 are rejoined with Ÿ for the membership store, and section 3 goes to the secret
			// ints. A two-section reply updates only the user but still returns true.
			if(str_Result_All.split("Ÿ").length >= 2)
				data_User.f_Sync_User(str_Result_All.split("Ÿ")[1]);
			if(str_Result_All.split("Ÿ").length >= 3)
				data_Membership.f_Sync(str_Result_All.split("Ÿ")[0] + 	"Ÿ" + str_Result_All.split("Ÿ")[2]);
			if(str_Result_All.split("Ÿ").length >= 4)
				data_App.f_sync_SecretInts(str_Result_All.split("Ÿ")[AllStrParts - 1]);
		} else {
			Ret = false;
		}
		return Ret;
	}
	public boolean f_sync_Activation() {
		boolean Ret = true;
		String 	strURL = "",
				strItems = "",
				str_Result_All = "";

		try {
			// strURL
			strURL = "https://" + context.getString(R.string.url_a7laLife_website) + "/ajax-APP/a7laSale/Activation-sync/";
			// Items
			strItems = "DvcType=11";
			strItems += "&DvcSerial=" + URLEncoder.encode(Common.Device_ID(context), "UTF-8");
			strItems += "&Type=1";
			strItems += "&OrgID=" + context.getString(R.string.org_ID);
			strItems += "&Lang=" + context.getString(R.string.lang_Shortcut);
			strItems += "&UsrID=" + data_User.ID();
			strItems += "&AcntID=" + data_User.AccountID();
			// Country abbreviations are sent as one value with ¶ replaced by x. Reply sections 5
			// and 6 equal to 1 clear the scanned code lists sent here.
			strItems += "&Cntrys=" + data_Membership.CountriesAbrs().replaceAll("¶", "x");
			strItems += "&ScannedCodes_forUse=" + URLEncoder.encode(data_User.ScanedStoresCodes_forUse(), "UTF-8");
			strItems += "&ScannedCodes_forInfo=" + URLEncoder.encode(data_User.ScanedStoresCodes_forInfo(), "UTF-8");
			strItems += "&LastSyncOnAt=" + URLEncoder.encode(data_Membership.LastSyncOnAt_Srvr(), "UTF-8");
			strItems += "&DvcOnAt=" + URLEncoder.encode(Common.datetimeFormat.format(Calendar.getInstance().getTime()), "UTF-8");

			str_Result_All = Common.ReadHttpConnection_POST(strURL, strItems);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// A reply with fewer than seven Ÿ sections applies nothing and returns false; sections 1
		// to 4 go to the app store, secret ints, prevented apps and the user.
		if(str_Result_All != null && !str_Result_All.trim().isEmpty() && str_Result_All.split("Ÿ").length >= 7)
		{
			// App
			data_App.f_Sync(str_Result_All.split("Ÿ")[1]);

			// Secret Ints
			data_App.f_sync_SecretInts(str_Result_All.split("Ÿ")[2]);

			// Prevented apps
			data_App.f_Sync_PreventedApps(str_Result_All.split("Ÿ")[3]);

			// User info
			data_User.f_Sync_User(str_Result_All.split("Ÿ")[4]);
			if(str_Result_All.split("Ÿ")[5].trim().equals("1")) {
				data_User.save_ScanedStoresCodes_forUse("");
			}
			if(str_Result_All.split("Ÿ")[6].trim().equals("1")) {
				data_User.save_ScanedStoresCodes_forInfo("");
			}

			// Section 0 is saved as LastSyncOnAt_Srvr in both the app and membership stores only
			// after the other sections are applied. The membership copy is sent as LastSyncOnAt on
			// the next sync.
			data_App.save_LastSyncOnAt_Srvr(str_Result_All.split("Ÿ")[0]);
			data_Membership.save_LastSyncOnAt_Srvr(str_Result_All.split("Ÿ")[0]);
		} else {
			Ret = false;
		}
		return Ret;
	}
}
