/*
 * Stores app log messages in a single SQLite table and reads them back as LogHistory objects. One
 * process-wide instance is created through getInstance, which on first use deletes rows older than
 * the retention window. addLog stamps each message with a formatted local time and inserts it. The
 * table's own Timestamp column, filled by SQLite, drives both the ordering in getAllLog and the
 * deletion in flush. Raising DATABASE_VERSION makes onUpgrade drop and recreate the table,
 * discarding every stored entry.
 */
package com.jaltemex.s3vpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyDatabaseHelper  extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME="log.db";
    /**
     * Raising this number runs onUpgrade, which drops all stored logs.
     */
    private static final int DATABASE_VERSION=9;
    private static final String TABLE_NAME="history";
    private static final String ID="_Id";
    private static final String LOG_TIME="time";
    private static final String LOG_TYPE="type";
    private static final String LOG_TEXT="text";

    private Context mContext;
    /**
     * The type column is declared TEXT but is written as an int and read back with getInt. SQLite
     * fills Timestamp with the insert time in UTC; this class never sets it.
     */
    private static final String CREATE_TABLE="CREATE TABLE "+TABLE_NAME+"("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+LOG_TIME+" TEXT"+","+LOG_TYPE+" TEXT "+","+LOG_TEXT+" TEXT,"
            +"Timestamp"+" DATETIME DEFAULT CURRENT_TIMESTAMP);";
    private static final String SELECT_ALL="SELECT * FROM "+TABLE_NAME;
    private static final String DROP_TABLE="DROP TABLE IF EXISTS "+TABLE_NAME;

    private static MyDatabaseHelper sInstance;

    //call flush method
    public static synchronized MyDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new MyDatabaseHelper(context.getApplicationContext());
            sInstance.flush(); // remove entries older than three days
        }
        return sInstance;
    }

    public MyDatabaseHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        this.mContext=context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(CREATE_TABLE);
        }catch (Exception e){
            // mContext is already set here because SQLiteOpenHelper calls onCreate lazily, on the
            // first getWritableDatabase, not from the constructor.
            Toast.makeText(mContext,"Exception",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        sqLiteDatabase.execSQL(DROP_TABLE);
        onCreate(sqLiteDatabase);
    }
    public long insertCall(String time,int type,String log_text){
        SQLiteDatabase db=getWritableDatabase(); //create database object
        //create key,value pairs
        ContentValues contentValues=new ContentValues();
        contentValues.put(LOG_TIME,time);
        contentValues.put(LOG_TYPE,type);
        contentValues.put(LOG_TEXT,log_text);
        return db.insert(TABLE_NAME,null,contentValues); // return the insert id
    }

    public  List<LogHistory> getAllLog() {
        List<LogHistory> logs = new ArrayList<LogHistory>();

        // Timestamp has one-second resolution, so rows inserted in the same second have no
        // guaranteed relative order.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + "Timestamp"+ " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        try{
            if ( c.getCount() != 0 )
            {
                while (c.moveToNext())
                {
                    LogHistory logHistory =new LogHistory();
                    logHistory.setId(Integer.parseInt(c.getString(c.getColumnIndex(ID))));
                    logHistory.setType(c.getInt(c.getColumnIndex(LOG_TYPE)));
                    logHistory.setTime(c.getString(c.getColumnIndex(LOG_TIME)));
                    logHistory.setText(c.getString(c.getColumnIndex(LOG_TEXT)));
                    logs.add(logHistory);
                }
            }
        }
        catch (Exception e)
        {
            // A read failure is only logged; the entries read so far are still returned.
            Log.d("ContentValues","Error while trying to get posts from database");
        }
        finally
        {
            if(c!=null && !c.isClosed())
            {
                c.close();
            }
        }
        System.out.println("Call LOg "+logs.size());
        return logs;
    }
    public void delete(){



    }
    public void flush(){
        SQLiteDatabase db = this.getWritableDatabase();
        // The cutoff is midnight three days before today. For example, on day 10 rows stamped
        // before the start of day 7 are removed, which keeps today plus three full earlier days.
        String query="DELETE FROM "+TABLE_NAME+" WHERE "+"Timestamp"+" < date('now', 'start of day','-3 days') ";
        db.execSQL(query);

        System.out.println("Method is called ");

    }

    public   void addLog( int type,String text) {
        // This display string follows the default locale and time zone, unlike the UTC Timestamp
        // column; the pattern ends with a space.
        SimpleDateFormat   simpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm ");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        insertCall(date,type,text);
    }

}
