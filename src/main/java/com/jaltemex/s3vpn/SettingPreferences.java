/*
 * Keeps account, tunnel and country values in a private SharedPreferences file named "userDetails"
 * and mirrors each one in a field. The constructor reads every stored key once, with a default for
 * any absent key; getters return the cached field, and most setters write the key and then update
 * the field. The cache therefore stays in step only while all writes go through the single
 * instance from getInstance. parseFromJson and parseFromMainTunnel turn server JSON into setter
 * calls and report the outcome as an integer code. Clear and clear delete keys and reset the
 * matching fields, and CheckedOnline tests connectivity.
 */
package com.jaltemex.s3vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.jaltemex.s3vpn.installedApp.AppInfo;

import org.json.JSONObject;

public class SettingPreferences {
    /**
     * Backing store for every persisted field; it is opened once in the constructor and used by
     * all setters.
     */
    private SharedPreferences preferences;
    private Context mContext;
    /**
     * Shared instance, created lazily by getInstance; it stays null until the first call.
     */
    private static SettingPreferences sInstance;
    AppInfo appInfo;

    /**
     * allow has no preference key: the constructor does not load it, so it starts null, and
     * setAllow keeps it in memory only.
     */
    String userName, password,tunnel_ip,name,pin,allow,expired_date,server_id;
    String main_tunnel_ip,main_path;

    String country_name,country_code,country_server_number;
    String country_json_list;
    String http_host;
    int acctype,tunnel_port, main_tunnel_port,protocol,status;
    String packages;
    long runTime;
    Boolean sleep_check=true;

    /**
     * Loads every persisted field from disk once. Several fields use a key whose name differs from
     * the field: name comes from "tunnel_name", expired_date from "expiry_date", main_tunnel_ip,
     * port and path from "ip", "port" and "path", country_name from "country", and runTime from
     * "run". A new field needs the same key both here and in its setter.
     */
    public SettingPreferences(Context context) {
        this.mContext = context;
        preferences = mContext.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        userName = preferences.getString("user", "");
        password = preferences.getString("pass", "");
        // This default, and 80 for tunnel_port, are repeated in Clear, which resets the cache to
        // them.
        tunnel_ip = preferences.getString("tunnel_ip", "203.0.113.10");
        tunnel_port = preferences.getInt("tunnel_port", 80);
        protocol = preferences.getInt("protocol", 1);
        status = preferences.getInt("status", 1);
        http_host=preferences.getString("http_host", "");
        name=preferences.getString("tunnel_name","");
        pin=preferences.getString("pin","");
        expired_date=preferences.getString("expiry_date","");
        server_id=preferences.getString("server_id","");
        main_tunnel_ip=preferences.getString("ip","tunnel.example");
        main_tunnel_port=preferences.getInt("port",443);
        main_path=preferences.getString("path","/");
        country_name=preferences.getString("country","");
        country_code=preferences.getString("country_code","");
        country_server_number=preferences.getString("server_number","");
        country_json_list=preferences.getString("country_list","");
        acctype = preferences.getInt("acctype", 0);
        packages= preferences.getString("packages","");
        runTime =preferences.getLong("run",0);
        // Defaults to true, so a fresh install shows the sleep checkbox in Setting as checked.
        sleep_check=preferences.getBoolean("check",true);
    }

    /**
     * Singleton pattern implementation
     */
    public static synchronized SettingPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        // commit() writes synchronously, and its boolean result is dropped; the field is updated
        // whether or not the write succeeded.
        SharedPreferences.Editor edit =preferences.edit();
        edit.putLong("run",runTime);
        edit.commit();
        this.runTime = runTime;
    }

    public Boolean getSleepCheck() {
        return sleep_check;
    }

    /**
     * The argument must not be null: putBoolean takes a primitive, so null throws
     * NullPointerException during unboxing before anything is stored or cached.
     */
    public void setSleepCheck(Boolean sleep_check) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putBoolean("check",sleep_check);
        // apply() queues the write in the background and returns at once; the field is set
        // immediately, so getSleepCheck sees the new value before it reaches disk.
        edit.apply();
        this.sleep_check = sleep_check;
    }

    public String getPackages() {
        return packages;
    }

    public void setPackages(String packages) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("packages",packages);
        edit.commit();
        this.packages = packages;
    }



    public String getAllow() {
        return allow;
    }

    public void setAllow(String allow) {
        this.allow = allow;
    }

    public int getAcctype() {
        return acctype;
    }

    public void setAcctype(int acctype) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putInt("acctype",acctype);
        edit.apply();
        this.acctype = acctype;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("server_id",server_id);

        // The field is set before commit here; the order does not matter, because the editor
        // already holds the value.
        this.server_id = server_id;
        edit.commit();
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("country",country_name);
        edit.commit();
        this.country_name = country_name;
        System.out.println(" Country name is " +country_name);
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("country_code",country_code);
        edit.apply();
        this.country_code = country_code;
    }

    public String getCountry_server_number() {
        return country_server_number;
    }

    public void setCountry_server_number(String country_server_number) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("server_number",country_server_number);
        edit.apply();
        this.country_server_number = country_server_number;
    }

    public String getMain_tunnel_ip() {
        return main_tunnel_ip;
    }

    public void setMain_tunnel_ip(String main_tunnel_ip) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("ip",main_tunnel_ip);
        edit.commit();
        this.main_tunnel_ip = main_tunnel_ip;
    }

    public String getMain_path() {
        return main_path;
    }

    public void setMain_path(String main_path) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("path",main_path);
        edit.commit();
        this.main_path = main_path;
    }

    public int getMain_tunnel_port() {
        return main_tunnel_port;
    }

    public void setMain_tunnel_port(int main_tunnel_port) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putInt("port",main_tunnel_port);
        edit.commit();
        this.main_tunnel_port = main_tunnel_port;
        System.out.println(" Tunnel port is " +main_tunnel_port);
    }

    public String getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(String expired_date) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("expiry_date",expired_date);
        edit.commit();

        this.expired_date = expired_date;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("pin",pin);
        edit.commit();

        this.pin = pin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putInt("status",status);
        edit.commit();
        this.status = status;
        System.out.println(" Status from Server " +status);
    }

    public String getHttp_host() {
        return http_host;
    }

    public void setHttp_host(String http_host) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("http_host",http_host);
        edit.commit();

        this.http_host = http_host;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        Log.e("username", "userName is " + userName);
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("user",userName);
        edit.commit();

        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        Log.e("password", "password is set");
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("pass",password);
        edit.commit();

        this.password = password;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        Log.e("name","Name "+name);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("tunnel_name", name);
        edit.commit();
        this.name = name;
    }

    public String gettunnel_ip() {
        return tunnel_ip;
    }

    public void settunnel_ip(String tunnel_ip) {
        Log.e("password", "Tunnel Ip  is " + tunnel_ip);
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("tunnel_ip",tunnel_ip);
        edit.commit();

        this.tunnel_ip = tunnel_ip;
    }


    public int getProtocol() {

        return protocol;
    }

    public void setProtocol(int protocol) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putInt("protocol",protocol);
        edit.commit();

        this.protocol = protocol;
    }

    public int gettunnel_port() {
        return tunnel_port;
    }

    public void settunnel_port(int tunnel_port) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putInt("tunnel_port", tunnel_port);
        edit.commit();

        this.tunnel_port = tunnel_port;
    }

    public String getCountry_json_list() {
        return country_json_list;
    }

    public void setCountry_json_list(String country_json_list) {
        SharedPreferences.Editor edit =preferences.edit();
        edit.putString("country_list",country_json_list);
        edit.commit();
        this.country_json_list = country_json_list;
    }

    /**
     * Returns a code: 8 for a null response, 9 when parsing or any later step throws, 1 after
     * storing the tunnel fields, the status itself for 2 to 7, and 0 for any other status. For
     * example, {"status":3} stores status 3 and returns 3, leaving the tunnel fields unchanged,
     * while {"status":"x"} throws at getInt and returns 9 with nothing stored.
     */
    public int parseFromJson(String response) {
        int result;
        if (response != null) {
            try {
                Log.e("Response here ", "c " + response);
                    JSONObject obj = new JSONObject(response);
                    Log.e("Response here ", "Response from url 2>>>>>>: ");
                    int status=obj.getInt("status");
                    // status is persisted before branching, so it is saved for every numeric
                    // status, including one whose call ends with result 9 because a later key is
                    // missing.
                    setStatus(status);
                System.out.println("Status from  "+status);
                    if(status==1) {
                    // All values are read before any setter runs, so a missing or mistyped key
                    // throws here and returns 9 without changing any tunnel field.
                    String expiry = obj.getString("expiry_date");
                    String tunnelIp=obj.getString("tunnel_ip");
                    String serverId=obj.getString("server_id");
                    String country=obj.getString("country");
                    String country_Code=obj.getString("country_code");
                    String server_number=obj.getString("server_number");

                        System.out.println("Tunnel Ip  " + tunnelIp);
                        String tunnel_name = obj.getString("tunnel_name");
                        System.out.println("Tunnel Name  " + tunnel_name);
                        int protocol=obj.getInt("protocol");
                        System.out.println("Tunnel protocol  " +protocol);
                        int tunnelPort = obj.getInt("tunnel_port");
                        System.out.println("Tunnel port  " + tunnelPort);
                        String host=obj.getString("http_host");
                        System.out.println(" Http host  "+host);
                        System.out.println("Json Value of " + acctype + "    tunnel_ip "+ tunnelIp+"Port "+tunnelPort+"  Protocol "+protocol+" "+expiry );
                    // Each setter performs its own write, so these ten values are saved one key at
                    // a time rather than as one batch.
                    settunnel_ip(tunnelIp);
                    setServer_id(serverId);
                    setCountry_name(country);
                    setCountry_code(country_Code);
                    setCountry_server_number(server_number);
                    setName(tunnel_name);
                    settunnel_port(tunnelPort);
                    setProtocol(protocol);
                        setExpired_date(expiry);
                    setHttp_host(host);
                    result = 1;
                }
                else  if(status==2) {
                    result=2;
                }
                else  if(status==3) {
                    result=3;
                }
                else  if(status==4) {
                    result=4;
                }
                else  if(status==5) {
                    result=5;
                }
                    else  if(status==6) {
                        result=6;
                    }
                    else  if(status==7) {
                        result=7;
                    }
                else  {
                    result=0;
                }

            } catch (Exception e) {
            	System.out.println("Error from the tunnel_ip "+ e);
                result=9;
            }

        }
        else {
            result=8;
        }

        return result;
    }

    /**
     * Returns 0 for a null response, 1 after storing ip, port and path, and 2 on any exception.
     * For example, {"ip":"h","port":443,"path":"/"} stores all three values and returns 1. Without
     * "path", getString throws before any setter runs, so nothing changes and 2 is returned.
     */
    public int parseFromMainTunnel(String response){
        int result;
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                String ip = obj.getString("ip");
                int port = obj.getInt("port");
                String path = obj.getString("path");
                System.out.println(" Json response from server  >>>>>  "+ip+" "+port+"  "+path);
                setMain_tunnel_ip(ip);
                setMain_tunnel_port(port);
                setMain_path(path);
                result=1;
            }catch (Exception e){
                System.out.println(" Error from the Main tunnel  "+e.getMessage());
                result=2;
            }
        }
        else {
            result=0;
        }
        return result;
    }



    // Removes the stored server id; the cache falls back to the constructor's default
    public boolean clear() {
        preferences.edit().remove("server_id").commit();
        server_id = "";

        return true;
    }
    // check the network is available or not
    public boolean CheckedOnline(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable())
        {
                return true;
        }
        else
        {
             Toast.makeText(mContext, " No Internet connection! Please Check Connection", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Removes six keys, each with its own commit. Their cached fields fall back to the
     * constructor's defaults, for example status 1 and tunnel_port 80, as after a restart.
     */
    public boolean Clear() {
        preferences.edit().remove("status").commit();
        preferences.edit().remove("user").commit();
        preferences.edit().remove("pass").commit();
        preferences.edit().remove("tunnel_ip").commit();
        preferences.edit().remove("tunnel_port").commit();
        preferences.edit().remove("http_host").commit();
        System.out.println("Call from Main Activity  ");
        // These assignments mirror the constructor defaults for the removed keys; if a default
        // there changes, change it here too. Fields not reset here, such as server_id or runTime,
        // keep their cached values.
        status = 1;
        userName = password = http_host = "";
        tunnel_ip = "203.0.113.10";
        tunnel_port = 80;

        return true;
    }
}
