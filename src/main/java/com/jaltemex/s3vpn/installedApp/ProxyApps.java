package com.jaltemex.s3vpn.installedApp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltemex.s3vpn.R;
import com.jaltemex.s3vpn.SettingPreferences;

import java.util.ArrayList;

/**
 * Screen for choosing apps, listing every installed app in a vertical list with dividers.
 */
public class ProxyApps extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout mRelativeLayout;
    Button backButton;
    private ArrayList<AppInfo> installedApps;
    private AppsManager appManager;
    SettingPreferences preferences;
    String message;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_activity);
        getSupportActionBar().hide();
        // Locked to portrait and shown without an action bar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = SettingPreferences.getInstance(getApplicationContext());

        // get a reference to recyclerView in proxy_activity layout file
        mRecyclerView = findViewById(R.id.detail_install_apps);
        backButton = findViewById(R.id.btn_save);

        //divide each item as list
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);

        installedApps = new ArrayList<AppInfo>();

        // Use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // Creating instance of our custom installed apps manager class

        appManager = new AppsManager(ProxyApps.this);

        // getting a list of installed apps on device
        installedApps = appManager.getApps();

        // specify an adapter
        mAdapter = new InstalledAppsAdapter(getApplicationContext(), installedApps);

        // show a list of installed apps on recyclerView
        mRecyclerView.setAdapter(mAdapter);

        //data set has changed
        mAdapter.notifyDataSetChanged();

        System.out.print(" List of install pacakge ");

    }



   /**
    * Takes a View, so it can serve as a click handler; it only closes this screen.
    */
   public void back(View view){
        finish();
    }
}
