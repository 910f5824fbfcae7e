/*
 * Location settings for select data: header ids for latitude and longitude, a radius, a pin limit
 * and three map/list selection flags. It is Serializable because SelectData, which is
 * Serializable, holds one.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;

public class LocationFilter implements Serializable {
    private String latitudeHeaderId;
    private String longitudeHeaderId;
    /**
     * Primitive ints default to 0, so a zero radius or pin count cannot be told apart from an
     * unset one.
     */
    private int radius;
    private int maxPins;
    /**
     * The three primitive flags default to false when unset.
     */
    private boolean allowMapSelect;
    private boolean allowListSelect;
    private boolean defaultMapSelect;

    public String getLatitudeHeaderId() {
        return latitudeHeaderId;
    }

    public String getLongitudeHeaderId() {
        return longitudeHeaderId;
    }

    public int getRadius() {
        return radius;
    }

    public int getMaxPins() {
        return maxPins;
    }

    public boolean isAllowMapSelect() {
        return allowMapSelect;
    }

    public boolean isAllowListSelect() {
        return allowListSelect;
    }

    public boolean isDefaultMapSelect() {
        return defaultMapSelect;
    }
}
