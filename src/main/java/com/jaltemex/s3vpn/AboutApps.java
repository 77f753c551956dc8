/*
 * Shows a static about screen by inflating its layout; the activity has no other behavior.
 */
package com.jaltemex.s3vpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutApps extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_apps);

    }
}
