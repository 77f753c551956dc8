/*
 * Holds one VPN server entry (country name and code, id, server count, connection count, IP and
 * load) and can measure its round-trip latency. setLatency runs the system ping binary against the
 * stored IP, scans the output for the summary line and stores the rounded average as a string.
 * Latency stays null until then, and also when ping prints no summary.
 */
package com.jaltemex.s3vpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class   Country {

    private static final int NUMBER_OF_PACKETS = 3;  // no of ping packet send

    //instance variables
    String latency;
    String name_country;
    String code_country;
    String id;
    String server_count;

    int connections;
    String ip;
    Double load;

    /**
     * Parameters are not in field order: id comes first.
     */
    public Country(String id, String name_country, String code_country, String server_count,  int connections , String ip, Double load){
        this.name_country=name_country;
        this.code_country=code_country;
        this.id=id;
        this.server_count=server_count;
        this.connections=connections;
        this.ip=ip;
        this.load=load;
    }
    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    /**
     * Leaves every field at its default: null strings and load, and zero connections.
     */
    public Country()
    {
        super();
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }
    /**
     * Null until setLatency has measured a value; the list adapter shows "~~" for null.
     */
    public String getLatency() { // return latency
        return latency;
    }
    /**
     * Blocks the calling thread while ping runs, so it can take seconds. An unreachable host or a
     * failed ping stores null.
     */
    public void setLatency() { // set latency
        this.latency = getCalLatency(ip);
    }

    public Double getLoad() {
        return load;
    }

    public void setLoad(Double load) {
        this.load = load;
    }

    // get IP latency using ping
    public String getCalLatency(String sourceUrl) {
        System.out.print(" Get latency IP method "+sourceUrl);
        String latency = ""; // ping output line holding the average
        Process ipProcess= null;
        String command = "/system/bin/ping -c " + NUMBER_OF_PACKETS + " " + sourceUrl;

        try {
            ipProcess = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(ipProcess.getInputStream()));

            // Reads ping output line by line and stops at the first non-empty line containing
            // "avg". If the stream ends first, latency ends up null.
            latency = in.readLine();
            while(latency != null)
            {
                if(latency.length()>0){
                    if(latency.contains("avg")){
                        break;
                    }
                }

                latency = in.readLine();
            }
            in.close();
            // Ends the ping process once its summary has been read or its output has closed.
            ipProcess.destroy();

        } catch (IOException e) {
            Log.v("TAG", "getLatency: EXCEPTION");
            e.printStackTrace();
        }

        // no summary line (no reply, or ping did not start): the latency stays unmeasured
        if (latency == null || !latency.contains("=")) {
            return null;
        }
        // summary line looks like "min/avg/max/mdev = a/b/c/d ms"; take the second value
        String temp=latency.substring(latency.indexOf("="), latency.length()).trim();

        temp=temp.substring(temp.indexOf('/')+1, temp.length()).trim();
        temp=temp.substring(0, temp.indexOf('/'));

        // Math.round drops the fraction first, so 42.6 becomes 43 and the #.## format has nothing
        // left to trim; the returned string is "43.0".
        double latency_value=Math.round(Double.valueOf(temp));
        DecimalFormat newnumber = new DecimalFormat("#.##");
        double roundedValue = Double.valueOf(newnumber.format(latency_value));
        System.out.print(" Average Latency  " +roundedValue);
        return String.valueOf(roundedValue);
    }


    public String getServer_count() {
        return server_count;
    }

    public void setServer_count(String server_count) {
        this.server_count = server_count;
    }

    public String get_id() {
        return id;
    }

    public void set_id(String id) {
        this.id = id;
    }

    public String getName_country() {
        // Prints to standard output on every call, including each list-row redraw.
        System.out.println(" Country name are  "+name_country);
        return name_country;
    }

    public void setName_country(String name_country) {
        this.name_country = name_country;
    }

    public String getCode_country() {
        System.out.println(" Country name are code are  "+code_country);
        return code_country;
    }



    public void setCode_country(String code_country) {
        this.code_country = code_country;
    }
}
