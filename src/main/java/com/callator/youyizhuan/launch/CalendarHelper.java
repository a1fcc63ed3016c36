/*
 * Adds, replaces and checks events in a calendar on the device for requests that arrive with a JS
 * bridge callback. The two public entry points first make sure both calendar permissions are held,
 * asking for them if not, then do the work and send the text {"result":n} to the callback, with -4
 * when permission is refused. Both paths first resolve a calendar id, creating a local calendar
 * when the provider lists none. They then either compare the first item with stored events, or
 * delete events whose title contains the request's key and insert every item with one reminder
 * each. The static callback and title key are shared by all calls, so each request overwrites the
 * values of the one before.
 */
package com.callator.youyizhuan.launch;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.callator.youyizhuan.data.model.tagCalendarData;
import com.jsbridge.CallBackFunction;

import core.common.lib.permission.PermissionCallback;
import core.common.lib.permission.PermissionUtils;

import java.util.List;
import java.util.TimeZone;

/*
 *  日历操作的帮助类
 */
public class CalendarHelper {
    /**
     * Set on every public request and read only as a null check before a result is sent.
     */
    private static CallBackFunction callback;
    /**
     * The name, account name and display name below are written into the calendar row that
     * createCalendar inserts; accountType goes only into the insert URI.
     */
    private static String calendarName = "youyizhuan"; // 日历名称
    private static String accountName = "app.example"; // 账户名
    private static String accountType = "com.android.youyizhuan"; // 账户类型
    private static String calendarDisplayName = "游易赚"; // 显示给用户看的日历名称
    /**
     * Title key of the latest replace request; deleteEventsByTitle removes events whose title
     * contains it, and does nothing when it is null or empty.
     */
    private static String titleFilter;


    /**
     * 增加日历事件，如果标题已存在就更新日历事件
     * 返回：-1 没有可用日历，0 没有有效事件，1 成功，-2/-3 插入失败
     */
    private static int addEvents(Context context, tagCalendarData eventData) {
        // Calendar ids are non-negative, so -1 marks that no calendar could be found or created.
        long id = getOrCreateCalendarId(context);
        if (id == -1) {
            return -1;
        }

        // 获取有效的日历事件列表
        List<tagCalendarData.tagCalendarItem> validList = eventData.calendarData;
        if (validList != null && validList.size() > 0) {
            // Old events with the key are removed before any insert, and this happens even if a
            // later item then fails.
            deleteEventsByTitle(context, id);
            for (tagCalendarData.tagCalendarItem calendarItem : eventData.calendarData) {
                if (!TextUtils.isEmpty(calendarItem.title)) {
                    // Stops at the first failing insert and returns its code (-2 or -3); items
                    // already inserted stay in the calendar.
                    int result = insertEvent(context, calendarItem, id);
                    if (result != 1) {
                        return result;
                    }
                } else {
                    // An item with an empty title ends the loop with 0, leaving the earlier items
                    // of the same request inserted.
                    return 0;
                }

            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 查找第一个日历事件是否已存在
     */
    private static int checkFirstEvent(Context context, tagCalendarData eventData) {
        long id = getOrCreateCalendarId(context);
        if (id == -1) {
            return -1;
        }

        // 获取有效的日历事件列表
        List<tagCalendarData.tagCalendarItem> validList = eventData.calendarData;
        if (validList != null && validList.size() > 0) {
            // Only the first item is looked at: 1 when an equal event exists, -2 when none does,
            // -1 when the query fails, 0 when the item lacks a field.
            return hasMatchingEvent(context, id, eventData.calendarData.get(0));
        } else {
            return 0;
        }
    }

    /**
     * Reports through jsCallback whether the first item of eventData already exists in the
     * calendar, asking for read and write calendar permission first when either one is missing.
     */
    public static void requestCheckEvent(final Activity activity, final tagCalendarData eventData, final CallBackFunction jsCallback) {
        callback = jsCallback;
        if (PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_CALENDAR)
                && PermissionUtils.hasPermission(activity, Manifest.permission.READ_CALENDAR)) {

            int result = checkFirstEvent(activity.getApplicationContext(), eventData);
            if (callback != null) {
                // With a result of 1 the callback receives {"result":1}.
                jsCallback.onCallBack("{\"result\":" + result + "}");
            }

        } else {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, new PermissionCallback() {
                @Override
                public void onDenied(List<String> deniedList, boolean isAll) {
                    if (callback != null) {
                        // -4 is used only for a refused permission; no calendar work runs on this
                        // path.
                        jsCallback.onCallBack("{\"result\":-4}");
                    }
                }

                @Override
                public void onGranted() {
                    // After a grant the same check runs as on the path where permission was
                    // already held.
                    int result = checkFirstEvent(activity.getApplicationContext(), eventData);
                    if (callback != null) {
                        jsCallback.onCallBack("{\"result\":" + result + "}");
                    }
                }
            });
        }
    }

    /**
     * Replaces the events whose title contains calendarData.titleKey with the items of
     * calendarData, with the same permission handling and result reporting as requestCheckEvent.
     */
    public static void requestReplaceEvents(Activity activity, tagCalendarData calendarData, CallBackFunction jsCallback) {
        callback = jsCallback;

        // Stored before the permission check because deleteEventsByTitle reads the key from this
        // static field and not from the request.
        titleFilter = calendarData.titleKey;
        if (PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_CALENDAR)
                && PermissionUtils.hasPermission(activity, Manifest.permission.READ_CALENDAR)) {

            int result = addEvents(activity.getApplicationContext(), calendarData);
            if (callback != null) {
                jsCallback.onCallBack("{\"result\":" + result + "}");
            }

        } else {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, new PermissionCallback() {
                @Override
                public void onDenied(List<String> deniedList, boolean isAll) {
                    if (callback != null) {
                        jsCallback.onCallBack("{\"result\":-4}");
                    }
                }

                @Override
                public void onGranted() {
                    int result = addEvents(activity.getApplicationContext(), calendarData);
                    if (callback != null) {
                        jsCallback.onCallBack("{\"result\":" + result + "}");
                    }
                }
            });
        }
    }

    /**
     * Returns the _ID of the first row the provider lists among all calendars, of any account, or
     * -1 when the query returns null or no rows.
     */
    private static int queryCalendarId(Context context) {
        int existCalendarId = -1;
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);

        if (cursor == null) {
            return existCalendarId;
        }
        try {
            if (cursor.getCount() <= 0) {
                return existCalendarId;
            }

            // Row order is the provider's default, since no sort order is given.
            cursor.moveToFirst();
            existCalendarId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return existCalendarId;
    }

    /**
     * Looks up a calendar and inserts one only when none exists, then queries again; the id
     * returned comes from that second query, not from the insert.
     */
    private static int getOrCreateCalendarId(Context context) {
        int existCalendarId = queryCalendarId(context);
        if (existCalendarId >= 0) {
            return existCalendarId;
        } else {
            long createdId = createCalendar(context);
            if (createdId >= 0) {
                existCalendarId = queryCalendarId(context);
                return existCalendarId;
            } else {
                return -1;
            }
        }
    }

    /**
     * Compares newItem with each event of calendar id on title, description, start and end, and
     * returns 1 on the first full match or -2 when no row matches.
     */
    private static int hasMatchingEvent(Context context, long id, tagCalendarData.tagCalendarItem newItem) {
        // A null item, or an empty title or description, returns 0 before any query runs.
        if (newItem == null || TextUtils.isEmpty(newItem.title)
                || TextUtils.isEmpty(newItem.desc) || TextUtils.isEmpty("" + newItem.startTime)
                || TextUtils.isEmpty("" + newItem.endTime)) {
            return 0;
        }

        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events._ID
        };

        // The query is narrowed to the calendar id only; matching on the other fields happens row
        // by row below.
        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // 查询
        Cursor cursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return -1;
        }
// 查找相同的事件
        if (cursor.moveToFirst()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                String desc = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                String startTime = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                String endTime = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                if (newItem.title.equals(title) && newItem.desc.equals(desc)) {
                    // Stored times are milliseconds while items hold seconds, so three zeros are
                    // appended: a start of 5 is compared with the text "5000".
                    if ((newItem.startTime + "000").equals(startTime) && (newItem.endTime + "000").equals(endTime)) {
                        // The cursor is closed both on this match return and after the loop.
                        cursor.close();
                        return 1;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return -2;
    }

    /**
     * Removes every reminder row attached to eventId.
     */
    private static void deleteReminders(Context context, long eventId) {
        String selection = "(" + CalendarContract.Reminders.EVENT_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Inserts a new visible calendar with owner access in the device's current time zone and
     * returns its row id, or -1 when the insert gives no URI.
     */
    private static long createCalendar(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
// 时区
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, calendarName);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);

        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);


        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // The provider accepts new calendar rows only from a sync adapter, and such a write must
        // name the account in the URI.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the number at the end of the returned content URI.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 删除标题包含关键字的日历事件及提醒
     */
    private static void deleteEventsByTitle(Context context, long id) {
        // With no key nothing is deleted, so a replace request without titleKey only adds events.
        if (TextUtils.isEmpty(titleFilter)) {
            return;
        }
        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
                CalendarContract.Events._ID
        };
        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // 查询
        Cursor cursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return;
        }

        // 找到事件并删除
        if (cursor.moveToFirst()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                // Substring match, so any event whose title contains the key is removed. An event
                // without a title is kept.
                if (title != null && title.contains(titleFilter)) {
                    long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));

                    // The event's reminders are deleted by event id before the event row itself.
                    deleteReminders(context, eventId);

                    // The title variable is reused to hold the delete selection; this row's title
                    // has already been checked.
                    title = "(" + CalendarContract.Events._ID + " = ?)";
                    selectionArgs = new String[]{String.valueOf(eventId)};
                    context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, title, selectionArgs);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Inserts one event into calendar id and one alert reminder for it. Returns 1 when both rows
     * are added, -2 when the event insert fails, and -3 when the reminder insert fails, in which
     * case the event stays.
     */
    private static int insertEvent(Context context,
                                   tagCalendarData.tagCalendarItem calendarItem, long id) {
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Events.TITLE, calendarItem.title);
        value.put(CalendarContract.Events.DESCRIPTION, calendarItem.desc);

        value.put(CalendarContract.Events.CALENDAR_ID, id);
        // 开始和结束时间（毫秒）
        value.put(CalendarContract.Events.DTSTART, calendarItem.startTime * 1000L);
        // Seconds times 1000, so an end of 120 becomes 120000; the 1000L makes the product a long,
        // so a large seconds value does not wrap as an int.
        value.put(CalendarContract.Events.DTEND, calendarItem.endTime * 1000L);
        // 设置当前事件具有提醒
        value.put(CalendarContract.Events.HAS_ALARM, 1);
        // 设置事件时区
        value.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, value);
        if (eventUri == null) {
            return -2;
        }
        // 事件提醒的设定
        long eventId = ContentUris.parseId(eventUri);

        ContentValues remindValue = new ContentValues();
        remindValue.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // MINUTES is how long before the start the alert fires, and it is taken from the item as
        // given.
        remindValue.put(CalendarContract.Reminders.MINUTES, calendarItem.remindMinutes);
        remindValue.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        Uri reminderUri = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, remindValue);
        if (reminderUri == null) {
            return -3;
        }
        return 1;

    }
}
