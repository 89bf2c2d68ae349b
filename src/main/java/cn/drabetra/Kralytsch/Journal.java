/*
 * Stores each session's hit count in a SQLite table with the moment it was recorded, and sums
 * those counts over recent calendar days. The constructor opens one database handle that both
 * methods share: recordHits adds one row stamped with the current time, and sumHits adds up the
 * rows newer than a local-midnight cutoff.
 */
package cn.drabetra.Kralytsch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Journal {

    private SQLiteDatabase database;
    private JournalOpenHelper openHelper;

    private class JournalOpenHelper extends SQLiteOpenHelper {
        public JournalOpenHelper(Context context) {
            super(context, "journal", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // dt holds epoch milliseconds and num holds one session's hit count.
            db.execSQL("CREATE TABLE IF NOT EXISTS journal(id INTEGER PRIMARY KEY AUTOINCREMENT, dt INTEGER, num INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public Journal(Context context) {
        this.openHelper = new JournalOpenHelper(context);
        this.database = openHelper.getReadableDatabase();
    }

    public void recordHits(int newHits) {
        long currentTimes = (new Date()).getTime();

        database.execSQL("INSERT INTO journal(dt,num) VALUES(?,?)", new Object[]{currentTimes, newHits});
    }

    public int sumHits(int days) {
        Date currentDate = new Date();
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat limitDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long limitTimes = 0l;
        try {
            // midnight of today, moved back by (days - 1) whole days
            String limitTimesStr = currentDateFormat.format(currentDate) + " 00:00:00";
            // With days 7, the cutoff is six days before today's midnight, so it covers today plus
            // the six days before it; with days 1, only rows after today's midnight count.
            limitTimes = limitDateFormat.parse(limitTimesStr).getTime() - ((days - 1) * 1000 * 60 * 60 * 24l);
        } catch (Exception e) {
            // If parsing fails, limitTimes stays 0, so every row is summed.
            Log.i("Journal", e.toString());
        }

        Cursor cursor = database.rawQuery("select sum(num) from journal where dt>?", new String[]{String.valueOf(limitTimes)});
        cursor.moveToFirst();
        int sum = cursor.getInt(0);
        cursor.close();

        return sum;
    }
}
