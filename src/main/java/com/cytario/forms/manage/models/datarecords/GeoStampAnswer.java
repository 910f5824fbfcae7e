/*
 * Location stamp used as a data record's geoStamp: a success flag, when it was taken, coordinates,
 * source, accuracy and address, or else an error message. Nothing here ties coordinates or
 * errorMessage to the flag, so readers check isSuccess first.
 */
package com.cytario.forms.manage.models.datarecords;

/**
 * A location stamp. When success is false there are no coordinates and errorMessage says why.
 */
public class GeoStampAnswer {
    /**
     * Primitive and false by default, so a stamp that was never set reads as failed.
     */
    private boolean success;
    private String timestamp;
    private Coordinates coordinates;
    private String geoSource;
    /**
     * A float that reads 0 when unset; this class does not fix its unit.
     */
    private float accuracy;
    private String address;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public String getGeoSource() {
        return geoSource;
    }

    public void setGeoSource(String geoSource) {
        this.geoSource = geoSource;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
