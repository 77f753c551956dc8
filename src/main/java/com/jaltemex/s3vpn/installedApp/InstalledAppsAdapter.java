package com.jaltemex.s3vpn.installedApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltemex.s3vpn.R;
import com.jaltemex.s3vpn.SettingPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows one switch per installed app. The comma-separated package string in preferences holds the
 * packages whose switches are off.
 */
public class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.ViewHolder> {

    private ArrayList<AppInfo> mDataSet;
    private Context mContext;
    SettingPreferences preferences;


    // provide a reference to the views for each data item
    // complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewLabel;
        public TextView mTextViewPackage;
        public ImageView mImageViewIcon;
        Switch mySwitch;
        public RelativeLayout mItem;

        public ViewHolder(View v) {
            super(v);
            mTextViewLabel = v.findViewById(R.id.Apk_Name);
            mTextViewPackage = v.findViewById(R.id.Apk_Package_Name);
            mImageViewIcon = v.findViewById(R.id.packageImage);
            mySwitch = v.findViewById(R.id.myswitch);
            mItem = v.findViewById(R.id.item);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public InstalledAppsAdapter(Context context, ArrayList<AppInfo> myDataSet) {
        mContext = context;
        mDataSet = myDataSet;
        preferences = SettingPreferences.getInstance(context);
        // An app in the stored list starts unselected, shown or not, so that a save keeps it.
        List<String> saved = Arrays.asList(preferences.getPackages().split(","));
        for (AppInfo info : myDataSet) {
            if (saved.contains(info.getAppPackage())) info.setSelected(false);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_proxy, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final String packageName =  mDataSet.get(position).getAppPackage();
        System.out.print(" Package name installed apps is  " + packageName);

        final Drawable imgIcon = mDataSet.get(position).getAppIcon();
        final String appName =  mDataSet.get(position).getAppName();

        holder.mTextViewLabel.setText(appName);
        holder.mTextViewPackage.setText(packageName);
        holder.mImageViewIcon.setImageDrawable(imgIcon);
        // A recycled row drops the listener of the position it showed before. Starts from the
        // item's selected flag; a package found in the stored list is then forced off.
        holder.mySwitch.setOnCheckedChangeListener(null);
        holder.mySwitch.setChecked(mDataSet.get(position).isSelected());

        String packages = preferences.getPackages();
        System.out.println(" Save data from prefeence " + packages);
        // Example: a stored value of "a,b" gives ["a", "b"], and an exact, case-sensitive match
        // turns the switch off.
        List<String> names = Arrays.asList(packages.split(","));
        for (String name : names) {
            if (name.equals(packageName)) {
                holder.mySwitch.setChecked(false);
            }
        }

        // The listener is attached after both setChecked calls above, so this bind's own initial
        // state does not run it.
        holder.mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Flips the stored flag, which matches the switch from the bind above.
                mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());

                // Saving happens whichever way a switch is turned.
                System.out.println(" \n Check all pacakge name 2 " + isChecked);
                // Joins the packages of every unselected item with commas and no spaces, for
                // example "a,b".
                String str = "";
                for (int i = 0; i < mDataSet.size(); i++) {
                    if (!mDataSet.get(i).isSelected()){
                        if (str.isEmpty()) {
                            str = mDataSet.get(i).getAppPackage();
                        } else
                            str = str + "," + mDataSet.get(i).getAppPackage();
                    }

                   preferences.setPackages(str);
                }
                // Brings the switch back in line with the flag after the toggle.
                holder.mySwitch.setChecked(mDataSet.get(position).isSelected());
                System.out.println(" \n All Selected info name " + str);
            }
        });

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
