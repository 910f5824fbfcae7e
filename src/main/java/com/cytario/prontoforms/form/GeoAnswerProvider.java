/*
 * Holds a geo-stamp answer: an optional Location, the time of the stamp and an optional address.
 * The answer can be set from its text form, from a stored JSON answer or directly with
 * setLocation, and is written back to text or JSON. A stamp with a time but no location represents
 * a failed fix, reported with the "Failed" provider or an error message.
 */
package com.cytario.prontoforms.form;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.Coordinates;
import com.cytario.forms.manage.models.datarecords.GeoStampAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.event.Level;

public class GeoAnswerProvider extends AnswerProvider {

    private static final String GPS_PROVIDER = "GPS";

    private static final String NETWORK_PROVIDER = "Network";

    private static final String FAILED_PROVIDER = "Failed";

    /**
     * Locale.US keeps the decimal point a dot; with "#0.0#", 45.12345 formats as "45.12" and 45 as
     * "45.0".
     */
    private final DecimalFormat decimalFormatter = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    private Location location;
    /**
     * A non-null time is what makes the question answered, even when location is null.
     */
    private Date mAnswerTime;
    private boolean wasGPSEnabledOnDevice;
    private String mAddress;

    public GeoAnswerProvider(QuestionWrapper question) {
        super(question);
        decimalFormatter.applyPattern("#0.0#");
    }

    @Override
    public String getAnswer() {
        if (!isAnswered()) {
            return "";
        }

        // The text form is "latitude longitude provider", a newline, then the local time, e.g.
        // "45.12 -75.7 GPS" on the first line.
        return String.format("%s %s %s\n%s",
                decimalFormatter.format(getLatitude()),
                decimalFormatter.format(getLongitude()),
                getProvider(),
                DateTimeUtil.formatDateTimeToLocal(mAnswerTime));
    }

    @Override
    public void setAnswer(String value, QuestionEvent.AnswerOrigin origin) {
        // An empty value clears location, time and address, and listeners are notified even if
        // nothing was set.
        if (TextUtils.isEmpty(value)) {
            location = null;
            mAnswerTime = null;
            mAddress = null;
            notifyAnswerChanged();
        } else {
            try {
                // Expects the text form from getAnswer: the first line holds latitude, longitude
                // and provider split on spaces, and the second line holds the time.
                String[] parts = StringUtil.split(value, "\n");
                String coordinatesAndProvider = parts[0];

                String[] coordinatesAndProviderParts = StringUtil.split(coordinatesAndProvider, " ");
                Location result = new Location(coordinatesAndProviderParts[2]);
                result.setLatitude(Double.valueOf(coordinatesAndProviderParts[0]));
                result.setLongitude(Double.valueOf(coordinatesAndProviderParts[1]));

                Date time = DateTimeUtil.parseDateTime(parts[1]);
                result.setTime(time.getTime()); // copy the date

                // The "Failed" provider keeps the time but no location, recreating a failed stamp.
                location = FAILED_PROVIDER.equals(result.getProvider()) ? null : result;
                updateAnswerTime(time);
                notifyAnswerChanged();
            } catch (Exception e) {
                Log.w("ProntoForms", "Failed to parse answer to a Location object: " + value, e);
                location = null;
                updateAnswerTime(null);
                mAddress = null;
                notifyAnswerChanged();
            }
        }
    }

    @Override
    public boolean isAnswered() {
        return mAnswerTime != null;
    }

    @Override
    public QuestionAnswer toJSONAnswer() {
        List answers = new ArrayList();
        try {
            if (isAnswered()) {
                GeoStampAnswer answer = new GeoStampAnswer();
                // A stamp with a time but no location is written as unsuccessful with an error
                // message.
                answer.setSuccess(location != null);
                answer.setTimestamp(getTimestamp());
                if (location != null) {
                    Coordinates coordinates = new Coordinates();
                    coordinates.setLatitude(getLatitude());
                    coordinates.setLongitude(getLongitude());
                    // Altitude is written only when the location reports having one.
                    if (hasAltitude()) coordinates.setAltitude(getAltitude());
                    answer.setCoordinates(coordinates);
                    answer.setGeoSource(getProvider());
                    answer.setAccuracy(getAccuracy());
                    answer.setAddress(mAddress);
                } else {
                    // The message depends on the flag set through setWasGPSEnabledOnDevice; it
                    // defaults to false, which selects the disabled-by-user message.
                    if (!wasGPSEnabledOnDevice()) {
                        answer.setErrorMessage(Constants.getString(R.string.GPSDisabledByUserFailureMessage));
                    } else {
                        answer.setErrorMessage(Constants.getString(R.string.GPSFailureMessage));
                    }
                }
                answers.add(answer);
            }
        } catch (Exception e) {
            LogUtils.log(GeoAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);
            Log.e("ProntoForms", "Failed to convert answer to JSON answer", e);
        }
        // Answers that fail to convert are logged, and an empty answer list is still returned.
        QuestionAnswer answer = question != null ? createQuestionAnswer() : new QuestionAnswer();
        answer.setAnswers(answers);
        return answer;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer questionAnswer) throws FormLoadException{
        readQuestionAnswer(questionAnswer);
        List answers = questionAnswer.getAnswers();
        try {
            // Cleared first, so an unsuccessful stored stamp restores only the time.
            location = null;
            if (answers.size() > 0) {
                GeoStampAnswer geoStampAnswer = (GeoStampAnswer) answers.get(0);
                Date date = DateTimeUtil.parseDateTime(geoStampAnswer.getTimestamp());
                if (geoStampAnswer.isSuccess()) {
                    Location loc = new Location(geoStampAnswer.getGeoSource());
                    Coordinates coordinates = geoStampAnswer.getCoordinates();
                    loc.setLatitude(coordinates.getLatitude());
                    loc.setLongitude(coordinates.getLongitude());
                    // A stored altitude of exactly 0 is treated as absent.
                    if (coordinates.getAltitude() != 0) loc.setAltitude(coordinates.getAltitude());
                    loc.setAccuracy(geoStampAnswer.getAccuracy());
                    loc.setTime(date.getTime());
                    setLocation(loc, geoStampAnswer.getAddress());
                }
                // Runs after setLocation and sets the time again to the stored timestamp. For an
                // unsuccessful stamp, this call alone marks the question answered, and it doesn't
                // notify listeners.
                updateAnswerTime(date);
            }
        } catch (Exception e) {
            LogUtils.log(GeoAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);
            Log.e("ProntoForms", "Failed to convert JSON answer to answer", e);
        }
    }

    public Location getLocation() {
        return location;
    }
    public void setLocation(Location location, String address) {
        this.location = location;
        mAddress = address;
        // A null location still stamps the current time, so the question becomes answered as a
        // failed stamp.
        updateAnswerTime(location != null ? new Date(location.getTime()) : new Date());
        notifyAnswerChanged();
    }

    private double getLatitude() {
        double latitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    private double getLongitude() {
        double longitude = 0;
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    private boolean hasAltitude() {
        return location != null && location.hasAltitude();
    }

    private double getAltitude() {
        double altitude = 0;
        if (location != null) {
            altitude = location.getAltitude();
        }
        return altitude;
    }

    private String getTimestamp() {
        if (isAnswered()) {
            return DateTimeUtil.formatDateTimeToUTC(mAnswerTime);
        }
        return null;
    }

    private float getAccuracy() {
        float accuracy = 0;
        if (location != null) {
            accuracy = location.getAccuracy();
        }
        return accuracy;
    }

    /**
     * Any provider other than GPS, ignoring case, is reported as "Network"; null is returned when
     * unanswered.
     */
    private String getProvider() {
        if (isAnswered()) {
            if (location == null) {
                return FAILED_PROVIDER;
            } else if (GPS_PROVIDER.equalsIgnoreCase(location.getProvider())) {
                return GPS_PROVIDER;
            } else {
                return NETWORK_PROVIDER;
            }
        }
        return null;
    }

    private void updateAnswerTime(Date time){
        mAnswerTime = time;
    }

    public boolean wasGPSEnabledOnDevice() {
        return wasGPSEnabledOnDevice;
    }

    public void setWasGPSEnabledOnDevice(boolean wasGPSEnabledOnDevice) {
        this.wasGPSEnabledOnDevice = wasGPSEnabledOnDevice;
    }
}
