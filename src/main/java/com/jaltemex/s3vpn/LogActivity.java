/*
 * Lists every stored log entry from MyDatabaseHelper, newest first, as selectable text on a
 * portrait-only screen.
 */
package com.jaltemex.s3vpn;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class   LogActivity extends AppCompatActivity {

    TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        textView=findViewById(R.id.main_tunnel);
        textView.setTextIsSelectable(true);

        // If this is the helper's first use in the process, getting it also runs the three-day
        // flush.
        MyDatabaseHelper databaseHelper=MyDatabaseHelper.getInstance(getApplicationContext());
        List<LogHistory> list=databaseHelper.getAllLog();
        for(LogHistory logHistory:list){
            // Each line shows the time, then "Info" for type 0 or "Error" for any other type, then
            // the message, ending with CRLF.
            textView.append(logHistory.getTime()+" "+(logHistory.getType()==0?"Info":"Error")+":"+logHistory.getText()+"\r\n");

        }
    }
}
