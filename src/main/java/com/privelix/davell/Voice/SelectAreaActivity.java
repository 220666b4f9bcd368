/*
 * Only inflates activity_select_area when created; the class itself holds no state and handles no
 * input.
 */
package com.privelix.davell.Voice;

import android.app.Activity;
import android.os.Bundle;

import com.privelix.davell.R;

/**
 * The voice control screen opened from home.
 */
public class SelectAreaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);
    }
}
