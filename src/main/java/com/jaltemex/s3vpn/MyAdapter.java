package com.jaltemex.s3vpn;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

// list adapter for the server countries
public class MyAdapter extends ArrayAdapter<Country> {

    /**
     * Ten packets here against three in Country, so this ping runs about ten seconds at ping's
     * default interval.
     */
    private static final int NUMBER_OF_PACKETS = 10;
    Context myContext;
    LayoutInflater inflater;
    List<Country> newList=null;
    SettingPreferences preferences;
    public MyAdapter(Context context, int resource, List<Country> objects) {
        super(context, resource, objects);
        myContext = context;
        newList = objects;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Blocks until ping prints its summary and returns the raw average without rounding, or null
     * when ping prints none.
     */
    public Double getLatency(String sourceUrl) {
        System.out.print(" Get latency IP method"+sourceUrl);
        String latency = ""; // ping output line holding the average
        Process ipProcess= null;
        String command = "/system/bin/ping -c " + NUMBER_OF_PACKETS + " " + sourceUrl;

        try {
            ipProcess = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(ipProcess.getInputStream()));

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
            ipProcess.destroy();
        } catch (IOException e) {
            Log.v("TAG", "getLatency: EXCEPTION");
            e.printStackTrace();
        }

        // no summary line (no reply, or ping did not start): no latency
        if (latency == null || !latency.contains("=")) {
            return null;
        }
        // summary line looks like "min/avg/max/mdev = a/b/c/d ms"; take the second value
        String temp=latency.substring(latency.indexOf("="), latency.length()).trim();
        // For "= 10.1/23.4/40.2/5.0 ms", this leaves "23.4/40.2/5.0 ms", and the next line cuts it
        // to "23.4".
        temp=temp.substring(temp.indexOf('/')+1, temp.length()).trim();
        temp=temp.substring(0, temp.indexOf('/'));

        System.out.print(" Avareage "+Double.valueOf(temp));
        return Double.valueOf(temp);
    }

    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }
    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView txt_server_name;
        TextView txt_connection_usages;
        FlagImageView flagImageView;
        TextView txt_latency;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // holder pattern
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item, null); // instantiate the view from our custom list view
            holder.txt_server_name = convertView.findViewById(R.id.txt_server_name);
            holder.flagImageView = convertView.findViewById(R.id.flagView);
            holder.txt_connection_usages = convertView.findViewById(R.id.txt_connection);
            holder.txt_latency = convertView.findViewById(R.id.txt_latency);
            preferences=SettingPreferences.getInstance(myContext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // getting the view from the holder object
        }
        // set appropriate values to the elements in the list view

        String flag_country_name="flag_"+newList.get(position).getCode_country().toLowerCase();

        holder.flagImageView.setImageResource(myContext.getResources().
                getIdentifier(flag_country_name, "drawable","com.jaltemex.easyvpntwo"));


        holder.txt_server_name.setText(newList.get(position).getName_country()); // server name
        // Load is shown with a percent sign, so 42.5 gives "42.5%".
        holder.txt_connection_usages.setText(String.valueOf(newList.get(position).getLoad()+"%"));

        // Latency stays null until setLatency has measured it, and is shown as ~~ until then.
        if(newList.get(position).getLatency()==null){
            holder.txt_latency.setText("~~");
        }else {

            holder.txt_latency.setText(newList.get(position).getLatency());
        }

        // server_count must parse as an int, or getView throws NumberFormatException.
        Integer.parseInt(newList.get(position).getServer_count());
        System.out.println("List view show in main activity ");
        return convertView;
    }
}
