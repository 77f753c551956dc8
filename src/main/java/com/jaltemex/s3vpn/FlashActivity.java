/*
 * Shows a splash layout with a progress spinner for one second, then opens MainActivity and
 * finishes itself so back navigation does not return to the splash.
 */
package com.jaltemex.s3vpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class FlashActivity extends AppCompatActivity {   // flash activity

    private final int SPLASH_DISPLAY_DURATION=1000;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);

        spinner=findViewById(R.id.progressBar1);
        // The Handler is created on the main thread, so the delayed runnable runs on the UI thread
        // and may touch views and start activities.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    System.out.println("Flash Activity can not call second  time 2 ");
                    // Returns at once; it is the only call here that throws InterruptedException.
                    Thread.sleep(0);
                    spinner.setVisibility(View.GONE);

                    System.out.println("Flash Activity can not call second  time 5 ");
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
        }, SPLASH_DISPLAY_DURATION );

    }

}
