/*
 * Shows the settings screen and keeps its sleep checkbox in step with the shared
 * SettingPreferences instance. The box is set from the stored value when the screen is created,
 * and every later toggle writes the new value back. Two View-taking handlers leave the screen: one
 * opens MainActivity and finishes, the other only finishes.
 */
package com.jaltemex.s3vpn;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class Setting extends AppCompatActivity {
    private Switch cnButton,  adButton, cnNotification;
    private Button backButton;
    private CheckBox check_sleep_mood;

    String message;

    SettingPreferences preferences;
    private BroadcastReceiver mPowerKeyReceiver = null;
    Boolean check_sleep = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().hide();

        // This is the same singleton every other caller gets, so a toggle is visible to them at
        // once through getSleepCheck.
        preferences = SettingPreferences.getInstance(getApplicationContext());
        cnButton = findViewById(R.id.connectSwitch);
        check_sleep_mood = findViewById(R.id.simple_detect);
        adButton = findViewById(R.id.adsSwitch);
        cnNotification = findViewById(R.id.simple_notification);
        // The state is set before the listener is attached below, so loading it neither fires
        // onCheckedChanged nor writes the value back.
        check_sleep_mood.setChecked(true);
        if (preferences.getSleepCheck()) {
            check_sleep_mood.setChecked(true);
        } else {
            check_sleep_mood.setChecked(false);
        }

        check_sleep_mood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (check_sleep_mood.isChecked()) {
                    preferences.setSleepCheck(true);
                }else {
                    preferences.setSleepCheck(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * A public method with a single View parameter is the form Android needs for a handler named
     * in a layout's onClick attribute; finish removes this screen, so back from MainActivity does
     * not return here.
     */
    public void onClick(View view) {
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void backButton(View view) {
        finish();
    }
    

}
