/*
 * Runs the page's calendar handlers natAddCalendar and natCheckCalendar against an in-memory
 * SQLite database that is registered under the calendar provider authority. It then reads that
 * database directly to check what the handlers wrote. Cal keeps the database in a static field, so
 * the tests can count rows and run SQL on it after a handler returns. Each setUp registers a new
 * provider, and its onCreate builds new empty tables. Handlers answer with a JSON result code;
 * when permissions are missing, the answer comes later through Page.answer, after the permission
 * result.
 */
package com.callator.youyizhuan.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import com.callator.youyizhuan.ui.web.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The calendar handlers through a calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJsTest {

    /** The calendar provider: a table per path. */
    public static class Cal extends ContentProvider {
        /**
         * Shared with the test methods through count and direct SQL. It is replaced on every
         * onCreate, so it holds only rows from the current test.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which starts empty every time.
            db = SQLiteDatabase.create(null);
            // Only the ids and times are typed, so SQLite keeps whatever values the handler passes
            // for the other named columns.
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, name, account_name, account_type,"
                    + " calendar_displayName, visible, calendar_color, calendar_access_level, sync_events,"
                    + " calendar_timezone, ownerAccount, canOrganizerRespond)");
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title, description,"
                    + " dtstart INTEGER, dtend INTEGER, hasAlarm, eventTimezone)");
            db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes, method)");
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The first path segment picks the table, so a uri ending in /events reads the events
            // table. Projection, selection and order pass straight through, and grouping is never
            // used.
            return db.query(u.getPathSegments().get(0), p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            // The new row id is appended to the request uri, so the first event gives a uri ending
            // in /events/1.
            return ContentUris.withAppendedId(u, db.insert(u.getPathSegments().get(0), null, v));
        }

        public int delete(Uri u, String s, String[] a) {
            return db.delete(u.getPathSegments().get(0), s, a);
        }

        /**
         * Updates are never applied and always report zero rows.
         */
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        public String getType(Uri u) { return null; }
    }

    /**
     * Both calendar permissions, in the same order as the two results the denied test passes back.
     */
    static final String[] PERMS = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
    /**
     * The %s is filled by event() to vary the title. The times are in seconds; the add test
     * expects dtstart to be stored as 1700000000000, so the handler multiplies by 1000.
     */
    static final String EVENT = "{\"titleKey\":\"签到\",\"calendarData\":[{\"title\":\"签到提醒%s\",\"desc\":\"d\","
            + "\"startTime\":1700000000,\"endTime\":1700003600,\"remindMinutes\":5}]}";
    Page p;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Cal.class, CalendarContract.AUTHORITY);
        p = Page.web();
    }

    static String event(String title) {
        return String.format(EVENT, title);
    }

    static int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(Cal.db, table);
    }

    @Test
    public void addAndCheck() throws Exception {
        // Granted up front, so the handlers run at once instead of prompting.
        shadowOf(p.act.getApplication()).grantPermissions(PERMS);
        assertEquals("{\"result\":1}", p.call("natAddCalendar", event("")));
        // The copied row shares the first event's calendar id, so the later add and check must
        // cope with a null title in that calendar.
        Cal.db.execSQL("INSERT INTO events(calendar_id) SELECT calendar_id FROM events"); // one without a title
        assertEquals("{\"result\":1}", p.call("natAddCalendar", event("2")));
        // Three rows existed before the second add and two remain, so the add deleted one earlier
        // event before inserting its own.
        assertEquals(2, count("events"));
        // The joined row shows the filled title, a start of 1700000000 seconds stored as
        // milliseconds, the default zone id and the 5-minute reminder.
        assertEquals("签到提醒2 1700000000000 " + TimeZone.getDefault().getID() + " 5", DatabaseUtils.stringForQuery(Cal.db,
                "SELECT title||' '||dtstart||' '||eventTimezone||' '||minutes FROM events, reminders WHERE event_id = events._id", null));

        assertEquals("{\"result\":1}", p.call("natCheckCalendar", event("2")));
        // A title with no matching event answers -2.
        assertEquals("{\"result\":-2}", p.call("natCheckCalendar", event("3")));
        // An empty title is rejected with 0 and writes nothing, as the unchanged count below
        // confirms.
        assertEquals("{\"result\":0}", p.call("natAddCalendar", "{\"calendarData\":[{\"title\":\"\"}]}"));
        // An empty string is not JSON, and it also answers 0.
        assertEquals("{\"result\":0}", p.call("natCheckCalendar", ""));
        assertEquals(2, count("events"));
    }

    @Test
    public void denied() throws Exception {
        // Without permissions the call returns nothing at once; the answer is held until the
        // permission result arrives.
        assertNull(p.call("natAddCalendar", event("")));
        // The permission request runs through a fragment under this tag, so the test delivers the
        // result to it directly, with request code 1.
        Fragment f = p.act.getFragmentManager().findFragmentByTag("PermissionUtils");
        f.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // -4 reports that the permissions were denied.
        assertEquals("{\"result\":-4}", p.answer());
    }
}
