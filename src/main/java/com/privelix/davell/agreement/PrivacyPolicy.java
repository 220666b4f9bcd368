package com.privelix.davell.agreement;

import android.app.Activity;
import android.os.Bundle;

import com.privelix.davell.R;

/**
 * The privacy policy page of the first-launch popup.
 */
public class PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
