/*
 * Plain data model for calendar events: a list of timed items, plus one title key that selects
 * which older events are replaced.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

/**
 * 日历事件数据
 */
public class tagCalendarData {
    public List<tagCalendarItem> calendarData;
    public String titleKey;//标题包含此关键字的旧事件会被替换

    public static class tagCalendarItem {
        public String title;
        public String desc;
        public long startTime;//开始时间，秒
        public long endTime;//结束时间，秒
        public int remindMinutes;//提前提醒分钟数
    }
}
