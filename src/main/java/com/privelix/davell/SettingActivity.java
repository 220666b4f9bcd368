/*
 * Shows the activity_setting layout when created; the class has no other logic.
 */
package com.privelix.davell;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen opened from home.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }
}
