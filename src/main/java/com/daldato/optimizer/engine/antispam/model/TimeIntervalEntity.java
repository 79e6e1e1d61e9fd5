package com.daldato.optimizer.engine.antispam.model;

/**
 * The daily firewall time window, from start to end (hour 0-23, minute 0-59).
 */
public class TimeIntervalEntity {
    public int startTimeHour;
    public int startTimeMinute;
    public int endTimeHour;
    public int endTimeMinute;

    public TimeIntervalEntity(int startTimeHour, int startTimeMinute, int endTimeHour, int endTimeMinute) {
        this.startTimeHour = startTimeHour;
        this.startTimeMinute = startTimeMinute;
        this.endTimeHour = endTimeHour;
        this.endTimeMinute = endTimeMinute;
    }
}
