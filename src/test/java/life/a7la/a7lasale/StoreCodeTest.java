/*
 * Covers enter_store_code, where a store code is typed or scanned and saved, and the secret code
 * the card shows for it. Results go back to the card through activity results: the entry screen
 * saves the code to the user's use list (or, with Type 2, the info list) and returns it, and the
 * card then shows the code with its secret. StoreCode derives the secret from the current
 * country's secret numbers.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Entering and scanning a store code, and the secret code the card shows for it. */
@RunWith(RobolectricTestRunner.class)
public class StoreCodeTest {

    @Test
    public void enteredCodeIsSavedReturnedAndShownWithItsSecretCode() {
        readyUser("EG");
        MainActivity card = card();
        card.findViewById(R.id.salescard_btn__enter_store_code).performClick();
        // The card waits for a result, so the entry screen is started for result and then opened
        // with that same intent.
        ShadowActivity.IntentForResult opened = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(enter_store_code.class.getName(), opened.intent.getComponent().getClassName());

        enter_store_code entry = open(enter_store_code.class, opened.intent);
        ((TextView) entry.findViewById(R.id.storecode_txt__code)).setText("1234");
        entry.findViewById(R.id.storecode_btn__continue).performClick();

        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        // The code is appended to the use list with a ';' before it; the info list stays empty for
        // the default type.
        assertTrue(new Data_User(app()).ScanedStoresCodes_forUse().endsWith(";1234"));
        assertEquals("", new Data_User(app()).ScanedStoresCodes_forInfo());

        // Passing the entry's result back to the card makes it show the code and its secret.
        shadowOf(card).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertEquals("1234", text(card, R.id.salescard_txt__store_code));
        assertEquals("6792", text(card, R.id.salescard_txt__store_secret));
    }

    @Test
    public void typeTwoSavesToTheInfoListAndAnEmptyCodeOnlyCloses() {
        enter_store_code entry = open(enter_store_code.class, new Intent(app(), enter_store_code.class).putExtra("Type", 2));
        // With the field empty, continue finishes with RESULT_CANCELED and saves nothing.
        entry.findViewById(R.id.storecode_btn__continue).performClick();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());

        entry = open(enter_store_code.class, new Intent(app(), enter_store_code.class).putExtra("Type", 2));
        ((TextView) entry.findViewById(R.id.storecode_txt__code)).setText("77");
        // Type 2 appends to the info list, leaving the use list empty.
        entry.findViewById(R.id.storecode_btn__continue).performClick();
        assertTrue(new Data_User(app()).ScanedStoresCodes_forInfo().endsWith(";77"));
        assertEquals("", new Data_User(app()).ScanedStoresCodes_forUse());
    }

    @Test
    public void cancelAndUpClose() {
        enter_store_code entry = open(enter_store_code.class, new Intent(app(), enter_store_code.class));
        entry.findViewById(R.id.storecode_btn__cancel).performClick();
        assertTrue(entry.isFinishing());

        entry = open(enter_store_code.class, new Intent(app(), enter_store_code.class));
        // The toolbar's Up item closes the screen just as cancel does.
        shadowOf(entry).clickMenuItem(android.R.id.home);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void scanAsksForTheCameraThenScansOrSaysWhatWentWrong() {
        enter_store_code entry = open(enter_store_code.class, new Intent(app(), enter_store_code.class).putExtra("Type", 1));
        // Without the camera permission, both launchers request it through the system permission
        // activity.
        entry.launchQRScanner(null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(entry).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(entry).getNextStartedActivityForResult().intent.getAction());
        entry.launchScanner(null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(entry).getLastRequestedPermission().requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, a device with no camera feature gets a toast instead of the scanner.
        entry.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app().getString(R.string.msg_NoCameraFound), ShadowToast.getTextOfLatestToast());

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        entry.launchQRScanner(null);
        ShadowActivity.IntentForResult scan = shadowOf(entry).getNextStartedActivityForResult();
        // The QR launcher passes one scan mode, 64, to the scanner.
        assertArrayEquals(new int[]{64}, scan.intent.getIntArrayExtra("SCAN_MODES"));

        // the scanner stand-in has no camera and answers with an error
        ZBarScannerActivity scanner = open(ZBarScannerActivity.class, scan.intent);
        // The scanner's error result only shows a toast; the entry screen stays open for another
        // try.
        shadowOf(entry).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(app().getString(R.string.err_BarcodeScan), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());

        entry.launchScanner(null);
        scan = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(ZBarScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A successful scan fills the field, sets store_code in the result and saves the code like
        // a typed one.
        shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "908172"));
        assertEquals("908172", text(entry, R.id.storecode_txt__code));
        assertEquals("908172", shadowOf(entry).getResultIntent().getStringExtra("store_code"));
        assertTrue(new Data_User(app()).ScanedStoresCodes_forUse().endsWith(";908172"));
    }

    @Test
    public void secretCodeFollowsTheCountrysSecretIntsAndHasAtMostSixDigits() throws Exception {
        readyUser("EG");
        StoreCode storeCode = new StoreCode(app());
        // With no secret numbers saved, "1234" maps to "6792".
        assertEquals("6792", storeCode.Get_SecretCode("1234"));

        new Data_App(app()).save_SecretInts("EG", "2;3;1;1");
        // EG's saved secret numbers change the result, and an eight-digit code still yields six
        // digits.
        assertEquals("8375", storeCode.Get_SecretCode("1234"));
        assertEquals(6, storeCode.Get_SecretCode("12345678").length());

        new Data_User(app()).save_CurrMemCntry("SA");
        // SA has no saved secret numbers, so the default mapping applies again.
        assertEquals("6792", storeCode.Get_SecretCode("1234"));

        // the other formula: a code that ends in 0 gives digits too (run aside, as it once never ended)
        assertTrue(java.util.concurrent.CompletableFuture.supplyAsync(() -> new XStoreCode(app()).Get_SecretCode("1200"))
                .get(5, java.util.concurrent.TimeUnit.SECONDS).matches("\\d{4}"));
    }
}
