/*
 * Opens a map screen with a geo question's current coordinates and, when the user returns a point,
 * stores that point and its address as the question's location. launch passes the question path to
 * the form activity, and onLaunch starts the map for REQUEST_ACTIVITY_GEO_MAP. onResult writes the
 * reply through the question's GeoAnswerProvider.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.ui.GeoMapActivity;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;

public class ActivityGeoMapRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            public AbstractRequest newInstance( AbstractFormActivity activity, Form form)
            {
                return new ActivityGeoMapRequest( activity, form);
            }
        };
    }
    
    public static void launch( AbstractFormActivity activity, QuestionWrapper question)
    {
        FormPath questionPath = question.getPath();
        activity.launchRequest( questionPath, REQUEST_ACTIVITY_GEO_MAP, null);
    }
    
    private ActivityGeoMapRequest( AbstractFormActivity activity, Form form)
    {
        super( activity, form);
    }
    
    public void onLaunch( QuestionWrapper question, Bundle savedInstanceState)
    {
        GeoAnswerProvider provider = (GeoAnswerProvider) question.getAnswerProvider();
        Location location = provider.getLocation();
        
        // A question with no location yet passes null coordinates to GeoMapActivity.makeIntent.
        Coordinates coordinates = location == null ? null : new Coordinates( location.getLatitude(), location.getLongitude());
        Intent toMap = GeoMapActivity.makeIntent( getActivity(), coordinates);
        
        // The form activity's in-memory flag and timeout are copied onto the map intent, under the
        // same extra names the image preview request uses.
        toMap.putExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
        toMap.putExtra( "prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());
        
        getActivity().startActivityForResult( toMap, REQUEST_ACTIVITY_GEO_MAP);
    }
    
    public void onResult( QuestionWrapper question, int resultCode, Intent data)
    {
        // Replies that are not OK, carry no data or return no coordinates all end here and leave
        // the stored location untouched.
        if( resultCode != Activity.RESULT_OK) return;
        if( data == null) return;
        
        Coordinates coords = GeoMapActivity.getResultCoordinates( data);
        if( coords == null) return;
        
        // The rebuilt Location gets only latitude, longitude and the current time; accuracy and
        // altitude are left unset.
        Location location = new Location( ""); // no provider
        location.setLatitude( coords.latitude);
        location.setLongitude( coords.longitude);
        location.setTime( System.currentTimeMillis());
            
        String address = GeoMapActivity.getResultAddress( data);
        
        GeoAnswerProvider answer = (GeoAnswerProvider) question.getAnswerProvider();
        answer.setLocation( location, address);
    }
}
