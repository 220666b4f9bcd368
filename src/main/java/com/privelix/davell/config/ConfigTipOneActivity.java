/*
 * Shows an instruction screen with a looping frame animation. Its confirm button opens
 * WiFiTipActivity, and its finish area closes the screen.
 */
package com.privelix.davell.config;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.privelix.davell.R;

public class ConfigTipOneActivity extends AppCompatActivity {
    private RelativeLayout mfinish;
    private AnimationDrawable anim;
    private Button mbtnSure;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_tip_one);
        // The ImageView's drawable has to be an AnimationDrawable, or this cast throws
        // ClassCastException.
        ImageView imageView = (ImageView) findViewById(R.id.anim1);
        //获取动画资源
        anim = (AnimationDrawable) imageView.getDrawable();
        //设置变量，用于判断是否要循环播放动画
        boolean isOneShot =false;
        //设置动画是否循环
        anim.setOneShot(isOneShot);
        mbtnSure=(Button)findViewById(R.id.btn_sure);
        mfinish=(RelativeLayout)findViewById(R.id.finish);
        mfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starting WiFiTipActivity leaves this screen on the back stack, so the user can come back
        // to it.
        mbtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ConfigTipOneActivity.this,WiFiTipActivity.class);
                ConfigTipOneActivity.this.startActivity(intent);
            }
        });

    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // The animation starts here rather than in onCreate, so it runs once the window is shown
        // and starts again each time the screen returns to the front.
        anim.start();
    }
}
