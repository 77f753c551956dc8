// Stand-in for the phone around the app in a run under Robolectric: it gives the app the
// ANDROID_ID that every phone has and Robolectric leaves null, grants the VPN request as the user
// does, creates, binds and starts EasyVpnService for the intents the app sends (Robolectric does
// not run services by itself), and sends the screen's on and off broadcasts.
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.jaltemex.s3vpn.EasyVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private EasyVpnService service;
    private int startId;

    public Phone(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** The app's VPN service, created as the phone creates it on its first start or bind. */
    public EasyVpnService vpnService() {
        if (service == null) {
            service = Robolectric.buildService(EasyVpnService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, EasyVpnService.class), service.onBind(null));
        }
        return service;
    }

    /** The user answers yes to the VPN request that the activity is waiting on. */
    public void grantVpn(Activity activity) {
        vpnService();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (request.requestCode < 0) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        runServices();
    }

    /**
     * Delivers the binds the app asked for, then each start it sent to the service. Robolectric
     * lists a bind among the starts too; the app starts its service with an action and binds it
     * without one.
     */
    public void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getAction() != null) {
                vpnService().onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void screen(boolean on) {
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
