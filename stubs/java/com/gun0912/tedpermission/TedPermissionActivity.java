// Stand-in for the TedPermission 2.x library's screen (not served by any registry here): asks for
// the permissions through the framework and reports the answer to the waiting listener.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class TedPermissionActivity extends Activity {
    static final String PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = TedPermission.pending;
        TedPermission.pending = null;
        finish();
        if (listener == null) return;
        ArrayList<String> denied = TedPermission.denied(this, permissions);
        if (denied.isEmpty()) listener.onPermissionGranted();
        else listener.onPermissionDenied(denied);
    }
}
