/*
 * Runs the main screen of a VPN client. At start it polls a remote endpoint every five seconds,
 * first for a main tunnel address and then for a country list. The user picks a server, and a
 * connect press posts the credentials, device id and carrier codes to the tunnel endpoint; on
 * success it asks the system for VPN consent, then starts and binds the VPN service. The service
 * reports back through a Handler, and its connect and disconnect messages drive the button label,
 * status text, notification, duration counter and remaining-days line. State shared between steps
 * lives in fields: myList and responseValue hold the server list, while lStatus, isTextChanged and
 * vpnServerStatus decide whether a press connects or disconnects and whether an attempt has
 * failed. SettingPreferences carries the tunnel address, credentials and parsed server replies
 * between these steps.
 */
package com.jaltemex.s3vpn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.material.navigation.NavigationView;
import com.haipq.android.flagkit.FlagImageView;
import com.jaltemex.s3vpn.installedApp.ProxyApps;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so the VPN service's connect and disconnect messages land in
 * handleMessage. mHandler is built in onCreate on the main thread, so those messages are handled
 * on the UI thread.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback {

    AlertDialog.Builder alertDialog, alertDialogBuilder;
    /**
     * The notification builder starts on this channel id, but on API 26 and above it is switched
     * to NOTIFICATION_CHANNEL_ID, the only channel this class creates.
     */
    private static final String default_notification_channel_id = "default";
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Logout flag sent as the logout field of the auth request. It is 0 normally and set to 1 when
     * a press takes the disconnect branch; the stop timer and doVpnDisconnect reset it to 0. Any
     * non-zero value makes the next press disconnect instead of connect.
     */
    int lStatus = 0;

    private Button btnConnect;
    private TextView list_country, txt_date, txt_server_name, duration, txt_connect_status;
    private TextView txt_user, txt_password, txt_pin;

    private FlagImageView flag_imageView;
    /**
     * Copied from the text fields on each connect press. doVpnDisconnect reuses them for the
     * logout request, so they hold whatever the last press read.
     */
    String password, userName, pin;
    private Menu menu;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private LinearLayout serverChooser;
    /**
     * Appended as the app query parameter of the main tunnel lookup in getMainTunnel.
     */
    String app = "YOUR_APP_ID";
    private ListView lv;
    MyAdapter myadapter;
    /**
     * Rows shown in the server chooser. The list is filled from responseValue the first time the
     * chooser opens while it is empty, and the connect press scans it by id to refresh the flag
     * and country label.
     */
    ArrayList<Country> myList;
    /**
     * Id of the row last tapped in the chooser; when connecting it takes precedence over the
     * server id saved in preferences.
     */
    String myListServerid;
    /**
     * Carrier codes parsed from the network operator string on a connect press; they stay 0 when
     * no operator is reported.
     */
    int mnc, mcc;
    String serverid;
    /**
     * Raw body of the country list reply, stored by getServerList and parsed only when the chooser
     * is opened.
     */
    String responseValue;
    /**
     * Device ANDROID_ID, read again at each connect and disconnect and sent as the uuid form
     * field.
     */
    String uuid;
    /**
     * Posted as the country_list form field when the server list is fetched.
     */
    int country_list = 1;
    /**
     * Reassigned each time a task is scheduled, so it only refers to the latest Timer; earlier
     * Timer objects still run the tasks already scheduled on them.
     */
    Timer timer;
    CountDownTimer durationTimer; // the connection's running duration, cancelled at disconnect
    private RadioGroup radioTransport;
    private RadioButton radioTransportType;
    /**
     * 0 means UDP and 1 means TCP. It is set by the radio group and sent as the transport_type
     * field of the auth request.
     */
    int transport_type = 0;

    /**
     * ConnectTimer checks two seconds after a successful auth whether the service reported a
     * connection. MainTunnelTimer runs the startup polling, and ButtonConnectTimer undoes an
     * attempt 800 ms after STOP CONNECTING is pressed.
     */
    ConnectTimer connectTimer;
    MainTunnelTimer mainTunnelTimer;
    ButtonConnectTimer buttonConnectTimer;

    RequestQueue requestQueue;
    /**
     * Singleton store used by the whole flow: parseFromMainTunnel and parseFromJson fill it from
     * server replies, and the rest of the class reads the tunnel address, country, server number
     * and expiry back from it.
     */
    SettingPreferences preferences;

    Handler mHandler; // Receives connect/disconnect messages from the VPN service

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Asks for every permission declared in the manifest that is not yet granted; both
        // callbacks are empty, so granted or denied, nothing else follows from the result.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(MainActivity.this,
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                });

        // On API 23 and above, if the package is not exempt from battery optimization, opens the
        // system prompt for this package through a package: URI built from the package name.
        if (Build.VERSION.SDK_INT >= 23) {

            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);

            }
        }

        System.out.println(" Back from Other s Activity 4" + vpnServerStatus);

        drawerLayout = findViewById(R.id.activity);

        // Links the action bar's home button to the drawer; syncState makes the icon match the
        // drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);

        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        navigationView = findViewById(R.id.nav);

        // Each drawer item closes the drawer before opening its screen or dialog. The listener
        // returns true for every item, including ids it does not handle.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                System.out.print(" Navigation Drawer do work fine ");

                switch (item.getItemId()) {
                    case R.id.about:
                        drawerLayout.closeDrawers();
                        Intent intent = new Intent(MainActivity.this, AboutApps.class);
                        startActivity(intent);
                        break;

                    case R.id.premium:
                        drawerLayout.closeDrawers();
                        Toast.makeText(MainActivity.this, "App Premium ", Toast.LENGTH_LONG).show();
                        break;

                    case R.id.appsProtection:
                        drawerLayout.closeDrawers();
                        Intent intent2 = new Intent(MainActivity.this, ProxyApps.class);
                        // If the app list screen is already in the task, CLEAR_TOP removes the
                        // activities above it instead of stacking another copy.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                        break;

                    case R.id.rate:
                        drawerLayout.closeDrawers();
                        // Tries the store app's market scheme first; if no activity handles it,
                        // the ActivityNotFoundException branch opens the same details page as a
                        // web link.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException ane) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        break;

                    case R.id.support:
                        drawerLayout.closeDrawers();
                        // Uses the AndroidX dialog class, unlike the platform builder used
                        // elsewhere in this class; its single neutral button only dismisses it.
                        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("For 24/7 Support ");
                        alertDialog.setMessage("If you face any problem please contact with us.Contact over phone. \n" +
                                " or " + " \n whatsapp number " + "+10000000000 ");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();

                        break;

                    case R.id.terms:
                        drawerLayout.closeDrawers();
                        System.out.print(" Setting prefrerence here ");
                        // Hands the privacy page URI to whatever app handles a default view
                        // intent.
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        browserIntent.setData(Uri.parse("http://vpn-portal.example/admin/privacy.html"));
                        startActivity(browserIntent);
                        break;

                    case R.id.setting:
                        drawerLayout.closeDrawers();
                        Intent intent3 = new Intent(MainActivity.this, Setting.class);
                        startActivity(intent3);
                        break;
                }
                return true;
            }
        });

        // Created once per activity instance. A Handler built with only a callback uses the
        // current thread's looper, which is the main looper in onCreate.
        if (mHandler == null) mHandler = new Handler(this);

        btnConnect = findViewById(R.id.btnConnect);
        txt_user = findViewById(R.id.editUserId);
        txt_password = findViewById(R.id.editPassword);
        txt_pin = findViewById(R.id.edit_pin);
        txt_connect_status = findViewById(R.id.txt_connect_status);
        list_country = findViewById(R.id.list_country);
        serverChooser = findViewById(R.id.dl);
        txt_date = findViewById(R.id.txt_expired);
        flag_imageView = findViewById(R.id.image_con);
        radioTransport = findViewById(R.id.radioTransportGroup);
        flag_imageView.setVisibility(View.GONE);
        txt_server_name = findViewById(R.id.txt_server_main);
        duration = findViewById(R.id.duration_total_show);


        // ******************* Volley Start *****************
        requestQueue = Volley.newRequestQueue(this);

        // Polls for the main tunnel and then the country list until both have answered
        mainTunnelTimer = new MainTunnelTimer();
        timer = new Timer();

        // Runs at once and then every 5000 ms; the task cancels itself after both the tunnel reply
        // and the list reply have arrived.
        timer.schedule(mainTunnelTimer, 0, 5000);

        // ***************** Alert Dialoge for Server list *******************

        alertDialog = new AlertDialog.Builder(this);

        // Builds a fresh list dialog on each tap. The Cancel listener is empty because a negative
        // button dismisses the dialog by itself.
        serverChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.list_view, null);
                listDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                listDialogBuilder.setView(dialogView);
                lv = dialogView.findViewById(R.id.mylistview);

                final AlertDialog alert = listDialogBuilder.create();

                // Parses the cached reply only while myList is null or empty, so a list built once
                // is reused on later taps. If responseValue is still null, the list stays empty
                // and the dialog opens with no rows.
                if (myList == null || myList.isEmpty()) {
                    System.out.println("mylist is empty");
                    String response = responseValue;
                    System.out.println("cache Response country list" + response);
                    JSONObject jsonObject;

                    try {
                        // myList is replaced before parsing, so a JSONException partway through
                        // keeps the rows parsed up to that point. Each row needs id, country,
                        // country_code, server_number, connections, load and tunnel_ip, and a
                        // missing key stops parsing at that row.
                        myList = new ArrayList<>();
                        if (response != null) {
                            jsonObject = new JSONObject(response);
                            JSONArray countryArray = jsonObject.getJSONArray("country_list");
                            System.out.println(" Lenth of country list " + countryArray.length());
                            for (int i = 0; i < countryArray.length(); i++) {
                                jsonObject = countryArray.getJSONObject(i);
                                System.out.println(" Lenth of country list >>> >>> " + jsonObject.toString());
                                String id = jsonObject.getString("id");
                                String name = jsonObject.getString("country");
                                String code_country = jsonObject.getString("country_code");
                                String countryServerNumber = jsonObject.getString("server_number");
                                int connection = jsonObject.getInt("connections");
                                Double user_load = jsonObject.getDouble("load");
                                String tunnel_ip = jsonObject.getString("tunnel_ip");
                                System.out.println(" Country and code  All IP  " + tunnel_ip);

                                Country country = new Country(id, name, code_country, countryServerNumber, connection, tunnel_ip, user_load);
                                myList.add(country);
                            }
                            // Latency is gathered on a separate thread so the tap handler does not
                            // wait for it. The adapter below is attached without waiting, so the
                            // rows show whatever values the Country objects hold at that moment.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FetchcountryLatency();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        } else {
                            System.out.println(" Country response null from server ");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A new adapter over the same myList is set each time the dialog opens.
                myadapter = new MyAdapter(getApplicationContext(), R.layout.list_item, myList);
                lv.setAdapter(myadapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int positions, long row_id) {
                        System.out.println(" Server list show ");
                        // Maps the tapped row to a drawable named flag_ plus the lower-cased
                        // country code, so code DE gives flag_de. getIdentifier returns 0 when no
                        // drawable has that name. The row id goes to myListServerid for the next
                        // connect.
                        String country_code = myList.get(positions).getCode_country().toLowerCase();
                        String flag_country_name = "flag_" + country_code;

                        System.out.println("Country flage " + flag_country_name);
                        String server_number = myList.get(positions).getServer_count();
                        System.out.println(" Country code,Server Number " + country_code + " " + server_number);
                        int countryServNumber = Integer.parseInt(server_number);
                        myListServerid = myList.get(positions).get_id();
                        flag_imageView.setVisibility(View.VISIBLE);
                        flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flag_country_name, "drawable", getPackageName()));

                        // A server number of 0 shows only the country name; otherwise the number
                        // is appended, so server_number 2 shows the name followed by (Server 2).
                        if (countryServNumber == 0) {

                            list_country.setText(myList.get(positions).getName_country());
                        } else {
                            list_country.setText(myList.get(positions).getName_country() + "    (Server " + myList.get(positions).getServer_count() + ") ");
                        }
                        alert.cancel();
                    }
                });
                alert.show();
            }
        });

        // Credentials from the last connect attempt are put back into the fields before clear()
        // runs, so they stay on screen and are stored again at the next connect.
        preferences = SettingPreferences.getInstance(getApplicationContext());

        txt_user.setText(preferences.getUserName());
        txt_password.setText(preferences.getPassword());
        txt_pin.setText(preferences.getPin());
        preferences.clear();

        // If the VPN service is already running, the screen is put into the connected state.
        // Calling onActivityResult with RESULT_OK starts the service with the connect action and
        // binds to it, so its messages reach this new activity. isTextChanged makes the next press
        // disconnect.
        if (isMyServiceRunning(EasyVpnService.class) && vpnServerStatus) {
            txt_connect_status.setText("VPN CONNECTED ");
            onActivityResult(0, RESULT_OK, null);
            btnConnect.setText(R.string.connected);
            btnConnect.setBackgroundResource(R.drawable.background_login);
            isTextChanged = true;
        }

        radioButtonShow();

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on every press, so the two-second ConnectTimer only counts a connect
                // message that arrives after this press.
                vpnServerStatus = false;

                String label = btnConnect.getText().toString();
                // While an attempt is pending the label reads STOP CONNECTING. The press schedules
                // ButtonConnectTimer 800 ms later, then continues below, where the non-Connect
                // label sends the disconnect action to the service.
                if (label.equals("STOP CONNECTING")) {
                    System.out.println(" Stop Connecting press ");
                    buttonConnectTimer = new ButtonConnectTimer();
                    timer = new Timer();
                    timer.schedule(buttonConnectTimer, 800);
                }
                userName = txt_user.getText().toString();
                password = txt_password.getText().toString();
                pin = txt_pin.getText().toString();

                System.out.println("username " + userName);

                // A pin alone is enough. Without a pin, both user name and password must be
                // filled; otherwise a toast is shown and the press does nothing more.
                if (pin.isEmpty()) {
                    if (userName.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "username password fill up  ", Toast.LENGTH_LONG).show();
                        return;
                    } else if (password.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "username password fill up  ", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Disconnects when the label is anything but Connect, when a connection has been
                // reported (isTextChanged), or when lStatus is already set. For example, a press
                // on the connected label sets lStatus to 1 and sends ACTION_DISCONNECT. A new
                // attempt starts only when the label is Connect and both flags are clear.
                if (!label.equals("Connect") || isTextChanged || lStatus != 0) {
                    lStatus = 1;
                    System.out.println("Logout status " + lStatus);
                    txt_connect_status.setText("DISCONNECTING...");

                    // The status switches to DISCONNECTED right after the start request, without
                    // waiting for the service to answer, and the duration text is blanked.
                    startService(getServiceIntent().setAction(EasyVpnService.ACTION_DISCONNECT));
                    System.out.println("VPN disconnected ");
                    txt_connect_status.setText("DISCONNECTED");
                    duration.setText(" ");
                } else {

                    txt_connect_status.setText(" Vpn start connecting ");
                    txt_connect_status.setText(" Connecting in process ");
                    // This label is what sends the next press down the stop path.
                    btnConnect.setText("STOP CONNECTING");
                    btnConnect.setBackgroundResource(R.drawable.background_login3);

                    // The operator string is the MCC followed by the MNC, with the first three
                    // digits as the MCC, so 310260 gives mcc 310 and mnc 260. Any exception here
                    // only posts a toast, and the codes from the previous press stay.
                    try {
                        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tel != null) {
                            String networkOperator = tel.getNetworkOperator();
                            if (!TextUtils.isEmpty(networkOperator)) {
                                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                                mnc = Integer.parseInt(networkOperator.substring(3));
                                Log.e("Log", "Telephone Code " + networkOperator + "  " + mcc + " " + mnc);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error from Telephony Number" + e);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Not identified Network  ", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    System.out.println("device id as username and password  " + uuid);

                    // Server choice order: the row picked in the chooser, then the id saved in
                    // preferences, then null.
                    if (myListServerid != null) {
                        serverid = myListServerid;
                    } else if (preferences.getServer_id() != null) {
                        serverid = preferences.getServer_id();
                    } else {
                        serverid = null;
                    }

                    System.out.println(" Server id 2 " + serverid);

                    // Makes sure the scan below has a list even when the chooser was never opened.
                    if (myList == null || myList.isEmpty()) {
                        myList = new ArrayList<>();
                    }

                    // Refreshes the flag and country label from the row whose id equals serverid;
                    // with no match, the display stays as it was.
                    if (serverid != null) {

                        for (int i = 0; i < myList.size(); i++) {
                            if (serverid.equals(myList.get(i).get_id())) {
                                String country_code = myList.get(i).getCode_country().toLowerCase();
                                String flag_country_name = "flag_" + country_code;

                                int countryServNumber = Integer.parseInt(myList.get(i).getServer_count());
                                myListServerid = myList.get(i).get_id();
                                flag_imageView.setVisibility(View.VISIBLE);
                                flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flag_country_name, "drawable", getPackageName()));
                                if (countryServNumber == 0) {
                                    list_country.setText(myList.get(i).getName_country() + "");
                                } else {
                                    list_country.setText(myList.get(i).getName_country() + "    (Server " + myList.get(i).getServer_count() + ") ");
                                }
                            }
                        }
                    }

                    // Authentication needs the main tunnel address found by MainTunnelTimer.
                    // Without one, only a log line is written and the button keeps its STOP
                    // CONNECTING label until it is pressed again.
                    if (preferences.getMain_tunnel_ip() != null && preferences.getMain_tunnel_port() != 0) {

                        vpnDetails(userName, password, pin, mnc, mcc, serverid, preferences.getMain_tunnel_ip(), preferences.getMain_tunnel_port(), preferences.getMain_path(), transport_type, uuid, lStatus);

                    } else {
                        System.out.println("Main tunnel IP,Port and path Null ->" + preferences.getMain_tunnel_ip() + " " + preferences.getMain_tunnel_port() + " " + preferences.getMain_path());
                    }

                    // The credentials are stored as soon as the request is queued, before the
                    // server has answered.
                    preferences.setUserName(userName);
                    preferences.setPassword(password);
                    preferences.setPin(pin);
                }
            }
        });

        // When CheckedOnline reports no network, offers a shortcut to Wi-Fi settings or the choice
        // to work offline; either way the activity stays open.
        if (!preferences.CheckedOnline()) {

            try {
                alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                // set title
                alertDialogBuilder.setTitle("EasyTunnel");

                // set dialog message
                alertDialogBuilder
                        .setMessage("You need a network connection to \n use this application.Please turn on \n mobile network or WI-FI in settings");

                alertDialogBuilder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.setNegativeButton("Work offline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPause() {
        System.out.println(" Back from Other s Activity 3" + vpnServerStatus);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Calls setLatency on every Country in myList. The chooser calls it on a worker thread right
     * after the list is filled.
     */
    public void FetchcountryLatency() {
        System.out.print(" My list size is " + myList.size());
        for (Country c : myList) {
            c.setLatency();
        }
    }

    /**
     * Posts a notification whose text is the tunnel IP. Tapping it reopens this activity with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is brought forward instead of a new one.
     * The fixed id 1 makes each call replace the previous notification.
     */
    public void connectionNotify() {

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("NotificationMessage", "I am from Notification");
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, default_notification_channel_id);

        builder.setSmallIcon(R.drawable.vpn_logo).setContentTitle(this.getTitle())
                .setContentText(preferences.gettunnel_ip()).setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and above a notification needs its channel to exist. Creating a channel with
        // an id that already exists does not add a second one, so calling this on every connect is
        // harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(1/* ID of notification */, builder.build());

    }

    /**
     * mIsBound makes doUnbindService unbind only once per bind; mService is the instance the
     * service's local binder hands back.
     */
    private boolean mIsBound;
    public EasyVpnService mService = null;
    /**
     * Set to true when the service reports a connect and cleared on each button press;
     * ConnectTimer reads it to decide whether the attempt failed.
     */
    private boolean vpnServerStatus = false;

    /**
     * On binding, hands mHandler to the service so its connect and disconnect messages reach
     * handleMessage. On an unexpected disconnect, only the service reference is dropped.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((EasyVpnService.LocalBinder) service).getInstance();
            mService.setHandler(mHandler);

            System.out.println(" OnServiceConnected  1>>  ");

            System.out.println(" Back from Other s Activity 6" + vpnServerStatus);

        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right after the
     * call, whatever bindService returns.
     */
    private void doBindService() {

        bindService(new Intent(MainActivity.this, EasyVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        System.out.println(" Establish a connection with the service.  We use an explicit ");
    }

    /**
     * Calling it again after an unbind does nothing because the flag is cleared. ConnectTimer,
     * ButtonConnectTimer and onDestroy all call it.
     */
    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onDestroy() {

        System.out.println(" Back from Other s Activity 1" + vpnServerStatus);
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Set by the Volley reply handlers and read by MainTunnelTimer on the timer thread to pick the
     * next polling step.
     */
    boolean tunnel_response = false;
    boolean country_response = false;


    /**
     * Moves through three stages over successive ticks: fetch the main tunnel until any reply
     * arrives, then fetch the server list from the tunnel it gave, then cancel. Each 5-second tick
     * sends a new request until its reply lands, so a slow server can receive several identical
     * requests.
     */
    class MainTunnelTimer extends TimerTask {
        @Override
        public void run() {
            System.out.println(" Timer Called ");
            if (!tunnel_response) {
                System.out.println(" Timer called up >>>>> 1");
                getMainTunnel();
            } else if (!country_response) {
                System.out.println(" Timer called up >>>>> 2");
                getServerList(country_list, preferences.getMain_tunnel_ip(), preferences.getMain_tunnel_port(), preferences.getMain_path());

            } else {
                System.out.println(" Timer called up >>>>> 3");
                cancel();
            }

        }
    }


    /**
     * Sends a GET with the app id as the query parameter. Any successful reply sets
     * tunnel_response, whatever parseFromMainTunnel returns, so polling moves on to the server
     * list. Errors are only logged, and the flag stays false so the next tick tries again.
     */
    private void getMainTunnel(){

        String url = "https://auth-service.example/?app=" + app;
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,

                new Response.Listener() {

                    @Override
                    public void onResponse(final Object response) {
                        System.out.println(" Main tunnel server response country list >>> " + response.toString() + url);
                        tunnel_response = true;
                        int result = preferences.parseFromMainTunnel(response.toString());

                        if (result == 1) {
                            System.out.println(" Result from json response " + response.toString());
                        } else {
                            System.out.println(" Error response from Json Object");

                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        System.out.println("An Error occurred while making the request" + error.getMessage());
                    }
                });

        requestQueue.add(request);
    }

    /**
     * Posts the login form to the main tunnel endpoint and maps the parsed result code to the UI.
     * Code 1 starts VPN preparation; 2, 4, 6 and 7 each show their own message; any other code
     * shows the generic failure. Every code except 1 resets the button to Connect.
     */
    private void vpnDetails(final String userName,
                            final String password, final String pin, final int mnc, final int mcc, final String server_id,
                            final String easytunnel_ip, final int easytunnel_port, final String path, final int transport_type, final String uuid, final int lStatus) {


        String eport = "";
        if (easytunnel_port == 443 || easytunnel_port == 80) {
            eport = "";
        } else {
            eport = eport + easytunnel_port;
        }
        final String easytunnel = ((preferences.getMain_tunnel_port() == 443) ? "https" : "http") + "://" + easytunnel_ip + ":" + eport + path;

        txt_connect_status.setText(" Doing vpn authentication ");
        System.out.println(" Requesting vpn details connection time  " + easytunnel + "   port " + easytunnel_port + " user" + userName);

        try {
            StringRequest request = new StringRequest(Request.Method.POST, easytunnel, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    System.out.println("Response from Server connection time " + response);
                    int result = preferences.parseFromJson(response);
                    System.out.println("Result Code  " + result);

                    if (result == 1) {
                        // VpnService.prepare returns an Intent when the user has not yet given
                        // consent, and that Intent is shown for a result. A null return means
                        // consent already exists, so onActivityResult is called directly with
                        // RESULT_OK to start the service.
                        Intent i = VpnService.prepare(MainActivity.this);
                        txt_connect_status.setText("Preparing connect with vpn server  ");

                        // The two-second check is scheduled before consent is asked. If the
                        // consent dialog is still open when it fires and no connect message has
                        // come in, the attempt is reported as failed.
                        connectTimer = new ConnectTimer();
                        timer = new Timer();
                        timer.schedule(connectTimer, 2000);

                        if (i != null) {
                            startActivityForResult(i, 0);
                        } else {
                            onActivityResult(0, RESULT_OK, null);
                        }
                    } else if (result == 2) {
                        txt_connect_status.setText(" Username password or pin is  expired   ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else if (result == 4) {
                        txt_connect_status.setText(" Device id not match   ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else if (result == 6) {
                        txt_connect_status.setText(" Device id not match  1 ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else if (result == 7) {
                        txt_connect_status.setText(" Username|Password|DeviceID not valid ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else {
                        txt_connect_status.setText("Authentication failed  Username password Or pin not match  ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error.Respons ", ((error.getMessage() != null) ? error.getMessage() : "Error.Response VPN Details"));
                    System.out.println("Error response from server " + error.getMessage());
                    txt_connect_status.setText("Connection failed Choose another server ");
                    btnConnect.setText("Connect");
                    btnConnect.setBackgroundResource(R.drawable.background_login2);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("server_id", server_id);
                    params.put("ip", easytunnel_ip);
                    params.put("port", String.valueOf(easytunnel_port));
                    params.put("path", path);
                    params.put("transport_type", String.valueOf(transport_type));
                    params.put("uuid", uuid);
                    params.put("logout", String.valueOf(lStatus));
                    System.out.println(" VPN respnse details " + params.keySet());
                    return params;
                }

            };

            request.setTag(MainActivity.this); // what a stop cancels
            requestQueue.add(request);

        } catch (Exception e) {
            System.out.println("An Error occurred while making the request 2" + e.getMessage());
        }

    }

    /**
     * Sends the same form to the same endpoint, with logout fixed at 1 and no transport_type. The
     * reply is parsed into preferences and failures are only logged. The lStatus argument appears
     * only in log output, and the request has no tag, so ButtonConnectTimer's cancel does not
     * reach it.
     */
    private void vpnDetailsLogout(final String userName,
                               final String password, final String pin, final int mnc, final int mcc, final String server_id,
                               final String easytunnel_ip, final int easytunnel_port, final String path, final String uuid, final int lStatus) {

        String eport = "";
        if (easytunnel_port == 443 || easytunnel_port == 80) {
            eport = "";
        } else {
            eport = eport + easytunnel_port;
        }
        // Builds the URL the same way as vpnDetails: port 443 or 80 is left out, and the scheme
        // follows the saved main tunnel port.
        String easytunnel = ((preferences.getMain_tunnel_port() == 443) ? "https" : "http") + "://" + easytunnel_ip + ":" + eport + path;

        System.out.println(" logout url 1" + easytunnel + " " + lStatus);

        try {
            StringRequest request = new StringRequest(Request.Method.POST, easytunnel, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    System.out.println(" Response from Server logout >>> " + response + " logout status " + lStatus);

                    int result = preferences.parseFromJson(response);
                    System.out.println(" Result Code logout  " + result);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    System.out.println(" An Error occurred while making the request logout " + error.getMessage());

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("server_id", server_id);
                    params.put("ip", easytunnel_ip);
                    params.put("port", String.valueOf(easytunnel_port));
                    params.put("path", path);
                    params.put("uuid", uuid);
                    params.put("logout", String.valueOf(1));
                    System.out.println(" Log out Status from Server " + params.keySet());
                    return params;
                }

            };

            requestQueue.add(request);

        } catch (Exception e) {
            System.out.println(" An Error occurred while making the request 5" + e.getMessage());
        }

    }

    /**
     * POSTs country_list to a tunnel URL built the same way as in vpnDetails. The raw reply goes
     * to responseValue and sets country_response, which ends the polling. The body is not checked
     * here; it is parsed when the chooser opens.
     */
    private void getServerList(final int country,
                               final String tunnel_ipAll, final int tunnel_portAll, final String pathAllserver) {

        String eport = "";
        if (tunnel_portAll == 443 || tunnel_portAll == 80) {
            eport = "";
        } else {
            eport = eport + tunnel_portAll;
        }

        String easyTunnelServer = ((preferences.getMain_tunnel_port() == 443) ? "https" : "http") + "://" + tunnel_ipAll + ":" + eport + pathAllserver;
        System.out.println(" URL is >>>>>>> from country list " + easyTunnelServer);

        System.out.println(" Requesting vpn details  " + easyTunnelServer + "   port    >> " + tunnel_portAll);
        try {
            StringRequest request = new StringRequest(Request.Method.POST, easyTunnelServer, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    country_response = true;
                    System.out.println(" Server response is " + response);
                    responseValue = response;

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error.Respons ", ((error.getMessage() != null) ? error.getMessage() : "Error.Response VPN Details"));
                    System.out.println("Error response from server " + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("country_list", String.valueOf(country));
                    System.out.println(" VPN respnse details " + params.toString());
                    return params;
                }

            };

            requestQueue.add(request);

        } catch (Exception e) {
            System.out.println(" An Error occurred while making the request 8" + e.getMessage());
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        System.out.println(" Back from Other s Activity 11" + vpnServerStatus);
        if (response == RESULT_OK) {

            startService(getServiceIntent().setAction(EasyVpnService.ACTION_CONNECT));
            doBindService();
            System.out.println("Service Start 1");
        }
    }

    /**
     * Explicit intent for the VPN service; callers add the connect or disconnect action.
     */
    private Intent getServiceIntent() {

        System.out.println(" Back from Other s Activity 5" + vpnServerStatus);

        return new Intent(this, EasyVpnService.class);
    }

    /**
     * Moves the whole task to the background instead of finishing, so the back key leaves the
     * activity and its binding alive.
     */
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    /**
     * Runs on the Timer thread, so the UI changes go through runOnUiThread. If no connect message
     * has set vpnServerStatus by the time it fires, it unbinds and resets the button.
     */
    class ConnectTimer extends TimerTask {


        @Override
        public void run() {

            if (!vpnServerStatus) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        txt_connect_status.setText("Connection failed Choose another server ");
                        doUnbindService();
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                        btnConnect.setText("Connect");


                    }
                });

            }

        }
    }

    /**
     * Cancels every queued request tagged with this activity, which covers the auth request but
     * not the untagged logout or list requests. It then resets the button, lStatus and the binding
     * on the UI thread.
     */
    class ButtonConnectTimer extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {


                    if (requestQueue != null) {
                        requestQueue.cancelAll(MainActivity.this);
                    }
                    btnConnect.setText("Connect");
                    lStatus = 0;
                    txt_connect_status.setText("Connection failed choose another server ");
                    doUnbindService();
                    btnConnect.setBackgroundResource(R.drawable.background_login2);
                    System.out.println(" Connection stop call ");
                }
            });
        }
    }

    /**
     * Called from handleMessage on the disconnect message. Stops the duration counter, sends the
     * logout with the credentials from the last press, and resets the button and both flags so the
     * next press connects. The logout is skipped when no main tunnel address is stored.
     */
    private void doVpnDisconnect() {

        System.out.println("VPN is disconnected ");
        System.out.println(" Back from Other s Activity 7" + vpnServerStatus);
        if (durationTimer != null) durationTimer.cancel();
        txt_connect_status.setText("DISCONNECTED");
        uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (preferences.getMain_tunnel_ip() != null && preferences.getMain_tunnel_port() != 0) {
            vpnDetailsLogout(userName, password, pin, mnc, mcc, serverid, preferences.getMain_tunnel_ip(), preferences.getMain_tunnel_port(), preferences.getMain_path(), uuid, lStatus);
        }
        System.out.println(" URL is >>>>>>>  logout 2 " + lStatus);
        // This runs on the main thread through handleMessage, so runOnUiThread runs the block at
        // once instead of queuing it.
        runOnUiThread(new Runnable() {
            public void run() {

                btnConnect.setText("Connect");
                System.out.println(" Back from Other s Activity 8" + vpnServerStatus);
                btnConnect.setBackgroundResource(R.drawable.background_login2);
                isTextChanged = false;
                lStatus = 0;
                System.out.println("Logout Status  " + lStatus);
            }
        });

    }


    /**
     * Set by a connect message or when the running service is found at start; while it is true, a
     * button press disconnects. doVpnDisconnect clears it.
     */
    boolean isTextChanged = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerToggle.onOptionsItemSelected(item))

        {


        }
        else if (item.getItemId() == R.id.connection) startActivity(new Intent(this, ConnectionDetails.class));
        else if (item.getItemId() == R.id.log) startActivity(new Intent(this, LogActivity.class));
        return true;

    }

    /**
     * Maps the checked radio id to transport_type, 0 for UDP and 1 for TCP, and saves it to
     * preferences. Any other id leaves the value unchanged, and until the first change the field
     * stays 0.
     */
    private void radioButtonShow() {
        radioTransport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioTransportType = group.findViewById(checkedId);
                int radioId = radioTransport.getCheckedRadioButtonId();
                if (radioId == R.id.radioUdp) {
                    transport_type = 0;
                    preferences.setProtocol(transport_type);
                } else if (radioId == R.id.radioTcp) {
                    transport_type = 1;
                    preferences.setProtocol(transport_type);
                }
            }
        });

    }

    @Override
    public boolean handleMessage(Message message) {

        System.out.println("On handle Message ");
        if (message.what == R.string.disconnect) doVpnDisconnect();
        else if (message.what == R.string.connect) {
            System.out.println(" Server is conneced here >>>");
            btnConnect.setText(R.string.connected);
            btnConnect.setBackgroundResource(R.drawable.background_login);
            vpnServerStatus = true;
            isTextChanged = true;
            txt_connect_status.setText("VPN CONNECTED ");
            connectionNotify();

            // The flag drawable name is flag_ plus the lower-cased country code from the parsed
            // auth reply, the same naming the chooser uses.
            String flag_country_name = "flag_" + preferences.getCountry_code().toLowerCase();
            menu.getItem(0).setIcon(
                    ContextCompat.getDrawable(this, getApplicationContext().getResources()
                            .getIdentifier(flag_country_name, "drawable", getPackageName())));

            txt_server_name.setText(preferences.gettunnel_ip());
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The duration counter only starts when Wi-Fi reports connected; on other networks the
            // duration text is not updated by this handler.
            if (mWifi.getState() == NetworkInfo.State.CONNECTED) {
                final long start = System.currentTimeMillis();
                if (durationTimer != null) durationTimer.cancel();
                // millisInFuture is the current epoch time in milliseconds, so the countdown lasts
                // decades and works as a one-second ticker. The elapsed seconds come from counter
                // i, not from millisUntilFinished. Any earlier counter is cancelled first so two
                // never write the duration text at once.
                durationTimer = new CountDownTimer(start, 1000) {

                    int i = 0;

                    public void onTick(long millisUntilFinished) {
                        duration.setText(formatTime(i++));
                    }

                    public void onFinish() {

                    }
                }.start();

            }
            System.out.print(" Connection time calculation 2");

            String country_code = preferences.getCountry_code().toLowerCase();
            System.out.println(" Country code " + country_code);
            // An empty server number counts as 0, which shows only the country name without a
            // server suffix.
            String countryServ = preferences.getCountry_server_number().trim();

            int countryServNumber = 0;
            if (!countryServ.equals("")) {
                countryServNumber = Integer.parseInt(countryServ);
            }
            if (countryServNumber == 0) {
                flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flag_country_name, "drawable", getPackageName()));
                list_country.setText(preferences.getCountry_name());
            } else {
                flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flag_country_name, "drawable", getPackageName()));
                list_country.setText(preferences.getCountry_name() + "   (Server " + preferences.getCountry_server_number() + ")");
            }
            flag_imageView.setVisibility(View.VISIBLE);

            try {

                String expired_date = preferences.getExpired_date();
                System.out.println(" Curent timr and expired time  " + expired_date);
                Date date = new Date();
                // Both dates go through the same yyyy-MM-dd format, so today is cut to midnight
                // before subtracting. An expiry ten days ahead gives 864,000,000 ms, which divided
                // by 86,400,000 is 10 days. A past expiry gives a negative count. A missing or
                // malformed date is caught and only logged, and the old text stays.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                final String cureent_date = dateFormat.format(date);

                DecimalFormat df = new DecimalFormat("###,###");
                Date startDate = dateFormat.parse(cureent_date);
                Date expiredDate = dateFormat.parse(expired_date);
                System.out.println(" Starting date and expired date  " + startDate.toString() + " " + expiredDate.toString());

                long diff = expiredDate.getTime() - startDate.getTime();
                System.out.println(" Time diffrence is " + diff);
                int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
                System.out.println(" diffDays diffrence is " + diffDays);
                txt_date.setText("You have  " + diffDays + " days remaining ");

            } catch (Exception e) {
                System.out.println(" Exception from date format " + e.getMessage());
            }

        }

        return true;
    }

    /**
     * Uses the same one-second ticker as the connect handler, but it checks the VPN network state
     * and keeps no reference to the counter, so it cannot be cancelled later.
     */
    private void connectionTimeCalculation() {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mVpn = connManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (mVpn.getState() == NetworkInfo.State.CONNECTED) {
            final long start = System.currentTimeMillis();
            new CountDownTimer(start, 1000) {

                int i = 0;

                public void onTick(long millisUntilFinished) {
                    duration.setText(formatTime(i++));
                }

                public void onFinish() {

                }
            }.start();

        }
    }

    @SuppressWarnings("deprecation")
    public String formatTime(long sec) {
        String time = null;

        try {
            long minutes = sec / 60;
            long hours = sec / 3600;
            long days = sec / (24 * 3600);

            long second = sec % 60;
            minutes = minutes % 60;
            hours = hours % 24;
            days = days % 30;

            String secondString = String.valueOf(second);
            String minutesString = String.valueOf(minutes);
            String hoursString = String.valueOf(hours);
            String daysString = String.valueOf(days);

            if (second < 10) secondString = "0" + second;
            if (minutes < 10) minutesString = "0" + minutes;
            if (hours < 10) hoursString = "0" + hours;
            if (days < 10) daysString = "0" + days;

            time = hoursString + ":" + minutesString + ":" + secondString;
        } catch (Exception e) {
            e.printStackTrace();

            time = "00:00";

        }
        return time;
    }

    /**
     * Scans the running services for one whose class name equals the given class's name, and
     * returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        vpnServerStatus = true;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;

    }


}
