/*
 * Shows details of the current VPN session using values saved in SettingPreferences: the server
 * country name, the tunnel IP and a matching flag image. When the system reports a connected VPN
 * network, a CountDownTimer ticks once a second. Each tick writes the time elapsed since this
 * screen opened into the duration field as HH:MM:SS through formatTime. The timer is cancelled in
 * onDestroy so it stops touching views once the screen is gone.
 */
package com.jaltemex.s3vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.haipq.android.flagkit.FlagImageView;

public class  ConnectionDetails extends AppCompatActivity {
    private  Button btnBack;
    private RadioGroup radioGroup;
    private TextView txt_server;
    private TextView txt_ip;
    private TextView txt_duration;
    private TextView txt_download;
    private TextView txt_upload;
    private FlagImageView imageView;
    SettingPreferences preferences;
    private CountDownTimer durationTimer; // cancelled when the screen is destroyed
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_status);
        getSupportActionBar().hide();
        radioGroup=findViewById(R.id.radioTransportGroup_Sd);

        txt_server=findViewById(R.id.txt_server);
        txt_ip=findViewById(R.id.txt_ip);
        txt_duration=findViewById(R.id.txt_duration);
        txt_download=findViewById(R.id.txt_download);
        txt_upload=findViewById(R.id.txt_upload);
        imageView=findViewById(R.id.flagView);
        btnBack=findViewById(R.id.btn_back);
        preferences=SettingPreferences.getInstance(getApplicationContext());

        txt_server.setText(preferences.getCountry_name());
        txt_ip.setText(preferences.gettunnel_ip());
        String code_country=preferences.getCountry_code().toLowerCase();
        System.out.println(" Country code " +code_country);

        // Flag drawables are looked up by name, so a stored code of "US" resolves to the resource
        // named flag_us.
        String flag_country_name="flag_"+preferences.getCountry_code().toLowerCase();

        // flag drawable looked up by its resource name
        imageView.setImageResource(getApplicationContext(). getResources().
                    getIdentifier(flag_country_name, "drawable", getPackageName()));

        connectionTimeCalculation();

    }

    /**
     * Asks ConnectivityManager for the VPN network type. The timer starts only when that network
     * exists and is CONNECTED; otherwise the duration field keeps its layout text.
     */
    private void connectionTimeCalculation() {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo openVPN = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (openVPN != null && openVPN.getState() == NetworkInfo.State.CONNECTED) {
                final long ONE_SECOND = 1000;

                // now also serves as the total countdown length, so the timer keeps ticking until
                // the screen is destroyed and onFinish is not reached in practice.
                final long now=System.currentTimeMillis();

                System.out.print(" VPn connected");
                // counts the seconds shown since this screen was opened
                durationTimer = new CountDownTimer(now, ONE_SECOND) {
                    // Tick counter owned by this timer instance. CountDownTimer calls onTick right
                    // after start, so the first value shown is 00:00:00 and each later tick adds
                    // one second.
                    int i=0;
                    @Override
                    public void onTick(long millisUntilFinished) {

                        txt_duration.setText(formatTime(i++));
                    }

                    @Override
                    public void onFinish() {}
                }.start();
            }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no VPN was connected at creation, because the timer is only built inside
        // connectionTimeCalculation.
        if (durationTimer != null) durationTimer.cancel();
    }
    public void backMain(View view){
        finish(); // close this activity and return to the previous activity (if there is any)
    }
    /**
     * Splits a second count into hours, minutes and seconds and pads each to two digits. For
     * example, 3725 gives 1 h, 2 min and 5 s, so it returns "01:02:05". Hours wrap at 24, so 90000
     * seconds also shows as "01:00:00".
     */
    public  String formatTime(long  seconds) {
        // Returned only if the arithmetic below throws.
        String timeString = "00:00";

        try
        {
            long second = seconds % 60;
            long minute = (seconds / 60) % 60;
            long hour  = (seconds / (60 * 60)) % 24;
            long  day = (seconds / (60 * 60 * 24)) % 30;
            String sec = String.valueOf(second);
            String min = String.valueOf(minute);
            String hr =  String.valueOf(hour);
            String dy = String.valueOf(day);

            if (second < 10)
            {
                sec = "0" + second;
            }
            if ( minute < 10 )
            {
                min = "0" + minute;
            }
            if ( hour  < 10 )
            {
                hr = "0" + hour;
            }
            if ( day < 10 )
            {
                dy = "0" + day;
            }
            timeString =hr  + ":" + min + ":" + sec;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return timeString;
    }



}
