/*
 * Defines a getter and setter pair for one LatLng position.
 */
package com.cytario.prontoforms;

import com.google.android.gms.maps.model.LatLng;

public interface DataSourceRelativePositionProvider {

    LatLng getRelativePosition();

    void setRelativePosition(LatLng location);

}
