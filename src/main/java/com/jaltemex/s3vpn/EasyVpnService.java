/*
 * Runs the VPN as an Android VpnService. Every start command other than ACTION_DISCONNECT reads
 * the tunnel settings from SettingPreferences, builds an EasyVpnConnection and runs it on its own
 * thread. When that connection reports an established interface, the thread and its
 * ParcelFileDescriptor are stored as the current Connection, and any earlier one is interrupted
 * and closed. Two atomic references track the thread still connecting and the established
 * connection; disconnect clears both. A receiver registered in onCreate pauses the tunnel on
 * screen-off and reconnects on screen-on when the sleep setting is on. An optional Handler set by
 * a bound client receives connect and disconnect messages.
 */
package com.jaltemex.s3vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.jaltemex.s3vpn.Tunnel.EasyVpnConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class EasyVpnService extends VpnService
{
    public static final String ACTION_CONNECT = "com.jaltemex.easyvpn.START";
    public static final String ACTION_DISCONNECT = "com.jaltemex.easyvpn.STOP";
    LockScreenReceiver mReceiver; // receiver for screen on/off and unlock events
    private boolean isBound=false; // service state
    /**
     * Opens MainActivity; it is handed to every connection through setConfigureIntent.
     */
    private PendingIntent mConfigureIntent;
    /**
     * Set by a bound client through setHandler. Messages use string resource ids
     * (R.string.connect, R.string.disconnect) as their what codes, and nothing is sent while it is
     * null.
     */
    private Handler mHandler=null;
    private final IBinder mIBinder=new LocalBinder(); //service bind method
    public class LocalBinder extends Binder { //internal service class
        public EasyVpnService getInstance(){ // return access to the service
            return EasyVpnService.this;
        }
    }
    Context context;
    Timer timer;
    SettingPreferences preferences;
    private static final String TAG = EasyVpnService.class.getSimpleName();
    /**
     * Gives each EasyVpnConnection a distinct id, starting at 1.
     */
    private AtomicInteger mNextConnectionId = new AtomicInteger(1);
    private final AtomicReference<Thread> mConnectingThread =new AtomicReference<>();
    private final AtomicReference<Connection> mConnection =new AtomicReference<>();
    /**
     * Becomes true when a tunnel is established and false only in disconnect. service_Pause leaves
     * it true, which is what lets a screen-on event reconnect after a screen-off pause.
     */
    boolean sleep_mood_connection_status=false;

    @Override
    public void onCreate() {
        context=getApplicationContext();
        System.out.println("Call  from main activity");
        mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        preferences=SettingPreferences.getInstance(context);
        this.mReceiver = new LockScreenReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(this.mReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // A null intent, as on a sticky restart, falls through to connect.
         if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())){
            disconnect();
            return START_NOT_STICKY;
        }else {
            connect();
            System.out.print(" Entering Thread ");
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        disconnect();
        // Pairs with registerReceiver in onCreate. The disconnect before it has already
        // interrupted any thread and closed the interface.
        unregisterReceiver(mReceiver);
        System.out.println("Service Destroy");
    }

    private void connect() { // start a VPN connection from the saved settings
        String server_tunnel_ip = preferences.gettunnel_ip();
        String package_name=preferences.getPackages();
        System.out.print(" Package list name is  >>>"+package_name);
        int port_number = preferences.gettunnel_port();
        int transport_protocol = preferences.getProtocol();
        String http_host_name = preferences.getHttp_host();
        String user_name = preferences.getUserName();
        // Package names are stored as one comma-separated string, so "a.b,c.d" becomes [a.b, c.d].
        // An empty setting yields a list holding one empty string.
        List<String> packages_Name= Arrays.asList(package_name.split(","));
        EasyVpnConnection connection = new EasyVpnConnection(this,mNextConnectionId.getAndIncrement(),server_tunnel_ip,port_number ,transport_protocol,http_host_name,user_name,null,true,packages_Name);

        startConnection(connection);
        System.out.println(" Service CONNECTING  "+server_tunnel_ip +" port " +port_number+" "+ user_name+" "+mNextConnectionId +" null true "+packages_Name );
    }

    private void startConnection(final EasyVpnConnection connection) {
        final Thread thread = new Thread(connection, "EasyVpnThread");
        // Registers the new thread before it starts, interrupting any thread still connecting from
        // an earlier call.
        setConnectingThread(thread);
        // Handler to mark as connected once onEstablish is called.
        connection.setConfigureIntent(mConfigureIntent);
        connection.setOnEstablishListener(new EasyVpnConnection.OnEstablishListener() {
            @Override
            public void onEstablish(ParcelFileDescriptor tunInterface) {
                if(mHandler!=null){
                    mHandler.sendEmptyMessage(R.string.connect);
                }
                sleep_mood_connection_status=true;
                Log.e("VPNService","vpn interface Service established here");
                // Clears the connecting slot only if it still holds this thread, so a newer
                // connect that has already replaced it is left alone.
                mConnectingThread.compareAndSet(thread, null);
                // Swapping in the established pair interrupts and closes the previous tunnel, if
                // there is one.
                setConnection(new Connection(thread, tunInterface));
            }

            @Override
            public void onByteIn(long bytein) {
                System.out.println(" Byte in "+bytein);
            }

            @Override
            public void onByteOut(long byteOut) {
                System.out.println(" Byte in "+byteOut);
            }
        });
        System.out.println("Service Started");
        thread.start();
    }

    private void setConnectingThread(final Thread thread) {
        final Thread oldThread = mConnectingThread.getAndSet(thread);
        if (oldThread != null){
            Log.e("VPNService","Connection  call on inturrupt");
            oldThread.interrupt();
        }
    }

    /**
     * A null argument just tears down the current connection: its thread is interrupted and its
     * interface closed. A close failure is logged, and the new value is kept.
     */
    private void setConnection(final Connection connection) {
        final Connection oldConnection = mConnection.getAndSet(connection);
        if (oldConnection != null) {
            try {
                Log.e("VPNService","Connection  call on inturrupt2");
                oldConnection.first.interrupt();
                oldConnection.second.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing VPN interface", e);
            }
        }
    }

    private void disconnect() {
        if(mHandler!=null){
            mHandler.sendEmptyMessage(R.string.disconnect);
        }
        setConnectingThread(null);
        setConnection(null);
        stopForeground(true);
        sleep_mood_connection_status=false;
        Log.e("VPNService","Service Destroy Method call  ");
    }

    private void updateForegroundNotification(final int message) {
    }

    /**
     * Builds a fresh connection from the current settings instead of resuming the old thread,
     * which service_Pause has already stopped.
     */
    public void service_Resume(){ // runs when the screen turns on
        connect();
        Toast.makeText(context,"Service is running ",Toast.LENGTH_LONG).show();
        Log.e("VPNStatus", " Service is running after unlock ");
    }
    /**
     * Same teardown as disconnect, but without the handler message and without clearing
     * sleep_mood_connection_status, so the next screen-on restarts the tunnel.
     */
    public void service_Pause(){ // runs when the screen turns off
        setConnectingThread(null);
        setConnection(null);
        stopForeground(true);
        Toast.makeText(context,"Service is off  ",Toast.LENGTH_LONG).show();
        Log.e("VPNStatus", " Service is off after lock ");
    }
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Pairs the connection thread (first) with its tun interface (second) so both can be stopped
     * together.
     */
    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }
    // screen and lock action class method
    public class LockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
         // With the sleep setting off, all three screen events are ignored.
         if(preferences.getSleepCheck()){// sleep mood in on condition

             if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                 Log.e("lock", "Screen On ");
                 Toast.makeText(context,"Screen is on but not unlocked ",Toast.LENGTH_LONG).show();
                 // Reconnects only if a tunnel had been established and not explicitly
                 // disconnected.
                 if(sleep_mood_connection_status){
                     service_Resume();
                 }else {
                     System.out.print(" VpN not Connection yet ");
                 }
             }
             else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                 Log.e("lock service", "Screen off ");
                 Toast.makeText(context,"Screen is locked ",Toast.LENGTH_LONG).show();
                 service_Pause();

             }
             else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                 Log.e("lock", "Screen unlocked ");
                 Toast.makeText(context,"Screen is unlocked ",Toast.LENGTH_LONG).show();
             }
         }

        }
    }

}
