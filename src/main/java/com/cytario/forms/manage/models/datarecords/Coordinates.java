/*
 * Serializable point whose latitude, longitude and altitude are primitive doubles, so an unset
 * value reads 0.0, not null; no range is enforced.
 */
package com.cytario.forms.manage.models.datarecords;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so Java computes one from the class shape, and changing the fields
 * changes it.
 */
public class Coordinates implements Serializable {
    private double latitude;
    private double longitude;
    private double altitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
