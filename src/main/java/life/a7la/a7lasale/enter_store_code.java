/*
 * Activity that lets the user type or scan a store code and returns that code to the caller. The
 * code can be typed into the text field or filled in by a ZBar scan. Either way returnWithCode
 * saves it in Data_User, in the list chosen by the intent's Type extra, and finishes with the code
 * in a store_code extra. When camera permission is missing it is requested first, and the
 * permission result re-runs whichever scanner launch asked for it.
 */
package life.a7la.a7lasale;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

public class enter_store_code extends AppCompatActivity {
    /**
     * Used both as a permission request code and as an activity request code; launchQRScanner also
     * starts its scan with it, so onActivityResult handles both scans the same way.
     */
    private static final int ZBAR_SCANNER_REQUEST = 0;
    /**
     * Reaches onRequestPermissionsResult as a permission request code, so a grant re-runs the QR
     * launcher rather than the plain one.
     */
    private static final int ZBAR_QR_SCANNER_REQUEST = 1;


    Context _this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_store_code);
        _this = this;

        if (getResources().getString(R.string.lang_Shortcut).equals("ar")) {
            // right-to-left layout for Arabic
            ViewCompat.setLayoutDirection(getWindow().getDecorView(),ViewCompat.LAYOUT_DIRECTION_RTL);
        }


        //Setup the back button to activity layout_barnav
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        //Show the custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // RTL layout support begins with API 17 (JELLY_BEAN_MR1), so older devices always get the
        // left-to-right bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getString(R.string.lang_Shortcut).equals("ar")) {
                actionBar.setCustomView(R.layout.action_bar__rtl);
            }
            else actionBar.setCustomView(R.layout.action_bar__ltr);
        }else actionBar.setCustomView(R.layout.action_bar__ltr);


        this.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //==========================================| Events |==========================================
        Button btn_continue = (Button)findViewById(R.id.storecode_btn__continue);
        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Continue saves and returns a non-empty code; when the field is empty it only
                // closes.
                returnWithCode( );
            }
        });

        Button btn_cancel = (Button)findViewById(R.id.storecode_btn__cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {close( );} });
        //==========================================| Events |==========================================

    }


    //************************************** Action Bar Start*****************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only finishes, so the caller gets no store code.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //************************************** Action Bar end *****************************
    public void close()
    {
        finish();
    }

    public void launchScanner(View v) {
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA);
        // Without permission only the request is made; the scan starts from
        // onRequestPermissionsResult if the user grants it.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, ZBAR_SCANNER_REQUEST);
        }
        else if (isCameraAvailable()) {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        } else Toast.makeText(this, getString(R.string.msg_NoCameraFound), Toast.LENGTH_SHORT).show();
    }

    public void returnWithCode() {
        String str_StoreCode = String.valueOf(((TextView) findViewById(R.id.storecode_txt__code)).getText());
        if (!(str_StoreCode.trim().isEmpty())) {
            //Save to database the scanned code
            //The "Type" extra decides where the code is saved
            if (this.getIntent().getIntExtra("Type",0) == 1) {
                // Type 1 stores the code with add_ScanedStoresCodes_forUse and Type 2 with
                // add_ScanedStoresCodes_forInfo; a missing or different Type stores nothing but
                // still returns the code.
                new Data_User(getApplicationContext()).add_ScanedStoresCodes_forUse(str_StoreCode);
            } else if (this.getIntent().getIntExtra("Type",0) == 2)
            {
                new Data_User(getApplicationContext()).add_ScanedStoresCodes_forInfo(str_StoreCode);
            }

            Intent intent = new Intent();
            intent.putExtra("store_code", str_StoreCode);
            // The result is set before finish so the caller receives RESULT_OK with the store_code
            // extra.
            setResult(RESULT_OK, intent);
            finish();
        }
        // Reached on both paths; when the trimmed text is empty no result was set, so the caller
        // gets the default RESULT_CANCELED.
        this.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // launch the scanner that asked again if the permission was granted.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // The request code tells which launcher asked; calling it again re-checks the
            // permission and the camera before scanning. A denial does nothing.
            if (requestCode == ZBAR_QR_SCANNER_REQUEST) launchQRScanner(null);
            else launchScanner(null);
        }
    }

    public void launchQRScanner(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, ZBAR_QR_SCANNER_REQUEST);
        }
        else if (isCameraAvailable()) {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            // 64 = QR code symbology
            intent.putExtra("SCAN_MODES", new int[] { 64 });
            // Started with ZBAR_SCANNER_REQUEST rather than the QR code, which onActivityResult
            // handles in the same way.
            startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(this, getString(R.string.msg_NoCameraFound), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA stands for a back-facing camera, so a device with only a front camera
        // gets the no-camera toast.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ZBAR_SCANNER_REQUEST:
            case ZBAR_QR_SCANNER_REQUEST:
                if (resultCode == RESULT_OK) {
                    TextView txt = (TextView) findViewById(R.id.storecode_txt__code);
                    // The scanned text goes into the field, so returnWithCode reads it exactly
                    // like typed input.
                    txt.setText(data.getStringExtra("SCAN_RESULT"));
                    returnWithCode();
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    String error = data.getStringExtra("ERROR_INFO");
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(this, getString(R.string.err_BarcodeScan), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
