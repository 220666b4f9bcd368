/*
 * Reads the current hour, minute, second and weekday from the system clock for device time frames.
 * Each getter reads the clock again, so a series of calls can cross a second or minute change.
 */
package com.privelix.davell.tools;

import android.text.format.Time;

import java.util.Calendar;

public class CurrentTime {
    Calendar calendar;
    //sunday is 1 ,so now defined sunday=7
    int hour,minute,second,Week;
    Time time;
    public CurrentTime (){
        calendar = Calendar.getInstance();
       time = new Time();
    }

    public int getHour() {
        time.setToNow();
        this.hour = time.hour;
        return hour;
    }

    public int getMinute() {
        time.setToNow(); // 取得系统时间。
        this.minute = time.minute; // 0-59
        return minute;
    }
    public int getSecond (){
        time.setToNow(); // 取得系统时间。
        this.second = time.second; // 0-59
        return second;
    }

    public int getWeek() {
        Calendar rightNow = Calendar.getInstance();
        int Weekday = rightNow.get(Calendar.DAY_OF_WEEK);
        // Shifts Calendar's Sunday-first numbering so Monday is 1: Monday (2) gives 1, Saturday
        // (7) gives 6 and Sunday (1) gives 7.
        Week = Weekday == 1 ? 7 : Weekday - 1;
        return Week;
    }
}
