/*
 * Checks that ResultActivity records the hit count it receives and shows the sums, and where
 * Journal's time windows begin. Rows are inserted straight into the journal database with their
 * own dt stamps. As the boundary rows show, sumHits(d) counts rows from local midnight d − 1 days
 * ago onward.
 */
package cn.drabetra.Kralytsch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The result screen and the journal of hits behind it. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Writes a journal row stamped at dt. */
    private static void hits(long dt, int num) {
        Context context = RuntimeEnvironment.getApplication();
        // Constructed before the raw insert, which relies on the journal table being there.
        new Journal(context);
        try (SQLiteDatabase db = context.openOrCreateDatabase("journal", Context.MODE_PRIVATE, null)) {
            db.execSQL("INSERT INTO journal(dt,num) VALUES(?,?)", new Object[]{dt, num});
        }
    }

    private static long midnight() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theResultScreenRecordsTheHitsAndShowsTheSums() {
        // The three-day-old 10 plus the received 5 gives today 5 and week and month 15. The screen
        // records its count before summing.
        hits(System.currentTimeMillis() - 3 * DAY, 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        ActivityController<ResultActivity> controller =
                Robolectric.buildActivity(ResultActivity.class, intent.putExtra("totalHit", "5")).setup();
        Activity result = controller.get();
        assertEquals("5", text(result, R.id.totalHit));
        assertEquals("5", text(result, R.id.todayHit));
        assertEquals("15", text(result, R.id.weekHit));
        assertEquals("15", text(result, R.id.monthHit));

        // A recreated screen must not record the count again, so today stays 5.
        result = controller.recreate().get();
        assertEquals("5", text(result, R.id.todayHit));
    }

    @Test
    public void eachWindowStartsAtLocalMidnight() {
        hits(System.currentTimeMillis(), 1);
        // Worked sums: today holds only the 1, since midnight − 1 falls before the window. Seven
        // days give 1 + 10 + 100 = 111, and 30 days add 10000 for 11111. The rows at midnight − 6
        // days − 1 and 40 days back fall outside.
        hits(midnight() - 1, 10);
        hits(midnight() - 6 * DAY + 1, 100);
        hits(midnight() - 6 * DAY - 1, 1000);
        hits(midnight() - 29 * DAY + 1, 10000);
        hits(midnight() - 40 * DAY, 100000);
        Journal journal = new Journal(RuntimeEnvironment.getApplication());
        assertEquals(1, journal.sumHits(1));
        assertEquals(111, journal.sumHits(7));
        assertEquals(11111, journal.sumHits(30));
    }
}
