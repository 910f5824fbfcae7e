package com.cytario.forms.manage.models.datarecords;

/**
 * time is "yyyy-MM-dd'T'HH:mm:ssZ"; zone is a time zone id such as "America/Toronto".
 */
public class TimeStamp {
    private String time;
    private String zone;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
