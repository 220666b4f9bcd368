/*
 * Shows the first access-point setup screen: a looping animation and a start button that works
 * only while a checkbox is ticked. The checkbox listener changes the button's background and
 * clickability together, and a click opens APConfigActivity2. The activity adds itself to
 * ActivityCollector, whose finishAll is called by APConfigActivity3 once setup ends.
 */
package com.privelix.davell.ap_config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.privelix.davell.R;
import com.privelix.davell.tools.ActivityCollector;

public class APConfigActivity extends Activity {

    private CheckBox showButton;
    private AnimationDrawable anim;
    private Button apCofig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig);
        ActivityCollector.addActivity(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.anim1);
        // The ImageView's drawable must be an AnimationDrawable, or this cast throws;
        // setOneShot(false) makes it loop.
        anim = (AnimationDrawable) imageView.getDrawable();
        anim.setOneShot(false);

        apCofig = (Button) findViewById(R.id.ap_cofig);
        apCofig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(APConfigActivity.this, APConfigActivity2.class));
            }
        });
        // Starts unclickable; only the checkbox listener below turns it on.
        apCofig.setClickable(false);

        showButton = (CheckBox) findViewById(R.id.show_button);
        showButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    apCofig.setBackgroundResource(R.drawable.start_config);
                    apCofig.setClickable(true);
                }else{
                    apCofig.setBackgroundResource(R.drawable.start_config2);
                    apCofig.setClickable(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started in onResume, so it runs again each time the screen comes back to the foreground;
        // nothing here stops it.
        anim.start();
    }
}
