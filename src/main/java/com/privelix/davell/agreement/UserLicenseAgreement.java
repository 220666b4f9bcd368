package com.privelix.davell.agreement;

import android.app.Activity;
import android.os.Bundle;

import com.privelix.davell.R;

/**
 * The user licence agreement page of the first-launch popup.
 */
public class UserLicenseAgreement extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_license_agreement);
    }
}
