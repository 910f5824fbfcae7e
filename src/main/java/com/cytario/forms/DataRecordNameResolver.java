/*
 * Turns an expression of literal text and %-directives into a display string, either to name a
 * data record from its form or to resolve text against a table row. Both public entry points wrap
 * their source in an AnswerContainer and pass it to convertExpression. That method walks the
 * expression with the private Scanner, copies plain characters, and expands each directive from
 * form metadata, account details or a question answer. Bracketed arguments after a directive are
 * read by getPropertyName, and answers pass through extractAnswer, the typed getValue helpers and
 * joinPropertyValues. A parse or lookup failure makes convertExpression return null, and
 * generateName then retries with the default expression.
 */
package com.cytario.forms;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.BarcodeAnswer;
import com.cytario.forms.manage.models.datarecords.CreditCardAnswer;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.GeoStampAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.event.Level;

/**
 * Holds only static members and keeps no per-call state except the shared coordinate formatter.
 */
public class DataRecordNameResolver {

    /**
     * Shared formatter for latitude and longitude values. The US locale keeps the decimal
     * separator a dot, so the comma that joins the two coordinates stays unambiguous.
     */
    private static final DecimalFormat DECIMAL_FORMAT_LOCATION = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    static{
        // The pattern keeps at least one integer digit and one or two fraction digits. For
        // example, 45.50123 becomes "45.5" and -73.5678 becomes "-73.57".
        DECIMAL_FORMAT_LOCATION.applyPattern("#0.0#");
    }

    /**
     * Expands to the form name, " - ", the last-modified date as yyyy-MM-dd and the time as
     * HH:mm:ss. Both date and time use the device's default time zone, because no brackets follow
     * %d or %t.
     */
    public static final String  DEFAULT_DISPLAY_EXPRESSION               = "%f - %d %t";
    public static final String PROPERTY_DISPLAY_NAME                     = "displayName";
    public static final String PROPERTY_ID                               = "id";
    public static final String PROPERTY_NAME                             = "name";
    public static final String PROPERTY_USERNAME                         = "username";
    public static final String PROPERTY_EMAIL                            = "email";
    public static final String PROPERTY_VERSION                          = "version";
    public static final String PROPERTY_REFERENCE_NUMBER                 = "referenceNumber";
    public static final String PROPERTY_GEO_SUCCESS                      = "success";
    public static final String PROPERTY_GEO_COORDINATES                  = "coordinates";
    public static final String PROPERTY_GEO_COORDINATES_LATITUDE         = "coordinates.latitude";
    public static final String PROPERTY_GEO_COORDINATES_LONGITUDE        = "coordinates.longitude";
    public static final String PROPERTY_GEO_SOURCE                       = "geoSource";
    public static final String PROPERTY_GEO_TIMESTAMP                    = "timestamp";
    public static final String PROPERTY_GEO_ERROR_MESSAGE                = "errorMessage";
    public static final String PROPERTY_DEFAULT_GEO                      = PROPERTY_GEO_COORDINATES;

    public static final String PROPERTY_BARCODE_VALUE                    = "barcodeValue";
    public static final String PROPERTY_BARCODE_TYPE                     = "barcodeType";
    public static final String PROPERTY_DEFAULT_BARCODE                  = PROPERTY_BARCODE_VALUE;

    public static final String PROPERTY_ATTACHMENT_FILENAME              = "filename";
    public static final String PROPERTY_ATTACHMENT_BYTES                 = "bytes";
    public static final String PROPERTY_ATTACHMENT_CONTENT_TYPE          = "contentType";
    public static final String PROPERTY_DEFAULT_ATTACHMENT               = PROPERTY_ATTACHMENT_FILENAME;

    /**
     * Builds the record's display name from the record name format of the form's data record
     * wrapper. If that format fails to convert (including a null or empty format, which the
     * Scanner rejects), the default expression is used. The result is null only if both attempts
     * fail.
     */
    public static String generateName(final Context context, final Form form, final DataRecord dataRecord) {
        String result = null;

        // Looks up questions on the form and reads answers from the data record, so %a directives
        // resolve against this record's saved answers.
        AnswerContainer answerContainer = new AnswerContainer() {

            @Override
            public Question getQuestionByLabel(String label) {
                QuestionWrapper questionWrapper = null;

                try{
                    // A missing label is swallowed here and leaves questionWrapper null, so the %a
                    // directive simply appends nothing.
                    questionWrapper = form.getQuestionByLabel(label);
                }catch(QuestionNotFoundException e){}

                // Ignored questions count as absent, so their answers never appear in the name.
                return (questionWrapper == null || questionWrapper.isIgnored()) ? null : questionWrapper.getQuestion();
            }

            @Override
            public QuestionAnswer getQuestionAnswer(String identifier) {
                return dataRecord.getQuestionAnswer(identifier);
            }
        };

        // The same answerContainer serves both attempts, so the fallback sees exactly the same
        // questions and answers.
        result = convertExpression(context, form, answerContainer, form.getDataRecordWrapper().getRecordNameFormat());
        if(result == null) {
            result = convertExpression(context, form, answerContainer, DEFAULT_DISPLAY_EXPRESSION);
        }

        return result;
    }

    /**
     * Resolves an expression against one row's questions. Form is passed as null, so a row
     * expression should contain only literal text, %% and %a. With a null form, %d falls back to
     * its bracketed placeholder text, while %t, %s, %f, %r and %v end in the outer catch and the
     * whole result is null.
     */
    public static String resolveExpression(final Context context, final RowWrapper row, String expression) {
        return convertExpression(context, null, new AnswerContainer() {

            @Override
            public Question getQuestionByLabel(String label) {
                QuestionWrapper questionWrapper = null;

                try{
                    // Labels are searched within the row; a QuestionNotFoundException leaves the
                    // wrapper null, and no answer is produced.
                    questionWrapper = row.findQuestionByLabel(label);
                }catch(QuestionNotFoundException e){}

                return (questionWrapper == null || questionWrapper.isIgnored()) ? null : questionWrapper.getQuestion();
            }

            @Override
            public QuestionAnswer getQuestionAnswer(String identifier) {
                // The answer is rebuilt from the row's live question state rather than read from a
                // stored record.
                return row.getQuestion(identifier).toJSONAnswer();
            }
        }, expression);

    }

    /**
     * Expands the expression one character at a time. '%' followed by a letter selects a
     * directive, and any other character is copied as is. A directive may take up to two bracketed
     * arguments, read right after its letter. The method returns null on an unknown directive
     * letter or on any exception.
     */
    private static String convertExpression(Context context, Form form, AnswerContainer answerContainer, String expression) {
        try {
            // Throws IllegalArgumentException for a null or empty expression; the outer catch
            // turns that into null.
            Scanner scanner = new Scanner(expression);
            StringBuilder sb = new StringBuilder();
            // Shared across directives, but each %d and %t branch assigns it before use, so no
            // zone carries over from an earlier directive.
            TimeZone timeZone = null;
            while(scanner.hasNext()) {
                char character = scanner.next();
                // A lone '%' at the very end of the expression fails the hasNext test and is
                // copied as a literal character.
                if(character == '%' && scanner.hasNext()) {
                    character = scanner.next();
                    switch(character) {
                        // "%%" yields a single literal '%'.
                        case '%':
                            sb.append(character);
                            break;
                        case 'd': //date
                            String defaultDateFormat = "yyyy-MM-dd";
                            // The first bracket is a format or zone, and the second, which is
                            // optional, is a zone. Without brackets, the defaults "yyyy-MM-dd" and
                            // "HH:mm:ss" are used, so the pattern branch below picks the device's
                            // default zone.
                            String datePropertyName0 = getPropertyName(scanner, defaultDateFormat);
                            String datePropertyName1 = getPropertyName(scanner, "HH:mm:ss");
                            String dateFormat = null;
                            // A "DataRecordTZ" marker in either argument takes priority over
                            // "TeamTZ". Both markers force the default date pattern and ignore any
                            // custom format that was given.
                            if (!datePropertyName0.contains("DataRecordTZ") && !datePropertyName1.contains("DataRecordTZ")) {
                                if (!datePropertyName0.contains("TeamTZ") && !datePropertyName1.contains("TeamTZ")) {
                                    // Without ':' or '-', the first argument is taken as a zone ID
                                    // if the platform knows it. For example, "%d[Europe/Paris]"
                                    // prints yyyy-MM-dd in that zone.
                                    if (!datePropertyName0.contains(":") && !datePropertyName0.contains("-")) {
                                        // The length guard keeps very short strings from being
                                        // treated as zone IDs.
                                        if (datePropertyName0.length() > 2 && Arrays.asList(TimeZone.getAvailableIDs()).contains(datePropertyName0)) {
                                            timeZone = TimeZone.getTimeZone(datePropertyName0);
                                            dateFormat = defaultDateFormat;
                                        } else {
                                            // The argument is taken as a pattern, e.g.
                                            // "%d[dd/MM/yyyy]". TimeZone.getTimeZone returns GMT
                                            // for a string it does not recognise, so such patterns
                                            // format in GMT.
                                            dateFormat = datePropertyName0;
                                            timeZone = TimeZone.getTimeZone(dateFormat);
                                        }
                                    } else {
                                        // A first argument with ':' or '-' is a pattern. In
                                        // "%d[yyyy-MM-dd][Europe/Paris]", the second argument
                                        // supplies the zone, and anything else falls back to the
                                        // device zone.
                                        if (datePropertyName1.length() > 2 && Arrays.asList(TimeZone.getAvailableIDs()).contains(
                                                datePropertyName1)) {
                                            timeZone = TimeZone.getTimeZone(datePropertyName1);
                                        } else {
                                            timeZone = TimeZone.getDefault();
                                        }
                                        dateFormat = datePropertyName0;
                                    }
                                } else {
                                    timeZone = TimeZone.getTimeZone(AccountDetails.getInstance(context).getTeamTimeZone());
                                    dateFormat = defaultDateFormat;
                                }
                            } else {
                                timeZone = TimeZone.getTimeZone(AccountDetails.getInstance(context).getUserTimeZone());
                                dateFormat = defaultDateFormat;
                            }

                            try {
                                GregorianCalendar cal = new GregorianCalendar();
                                // The printed instant is the form's last-modified time, not the
                                // current time.
                                cal.setTime(form.getLastModified());
                                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                                sdf.setTimeZone(timeZone);
                                sb.append(sdf.format(cal.getTime()));
                            } catch (Exception ex) {
                                // An invalid pattern or a failed date lookup does not abort the
                                // expression; the directive is echoed back with its first
                                // argument, e.g. "%d[dd/MM/yyyy]".
                                sb.append("%d[" + datePropertyName0 + "]");
                            }
                            break;
                        case 't': //time
                            String defaultTimeFormat = "HH:mm:ss";
                            // Both defaults are "HH:mm:ss", so with no brackets the pattern branch
                            // uses the device zone. The TZ markers are checked in the same
                            // priority as for %d.
                            String timePropertyName0 = getPropertyName(scanner, defaultTimeFormat);
                            String timePropertyName1 = getPropertyName(scanner, defaultTimeFormat);

                            String timeFormat = null;
                            if(timePropertyName0.contains("DataRecordTZ") || timePropertyName1.contains("DataRecordTZ")) {
                                timeFormat = defaultTimeFormat;
                                timeZone = TimeZone.getTimeZone(AccountDetails.getInstance(context).getUserTimeZone());
                            } else if(timePropertyName0.contains("TeamTZ") || timePropertyName1.contains("TeamTZ")) {
                                timeFormat = defaultTimeFormat;
                                timeZone = TimeZone.getTimeZone(AccountDetails.getInstance(context).getTeamTimeZone());
                            } else {
                                // A pattern argument such as "%t[hh:mm a][UTC]" formats in the
                                // named zone when that ID is known, and otherwise in the device
                                // zone.
                                if(timePropertyName0.contains(":") || timePropertyName0.contains("-")) {
                                    timeFormat = timePropertyName0;
                                    if(timePropertyName1.length() > 2 && Arrays.asList(TimeZone.getAvailableIDs()).contains(timePropertyName1)) {
                                        timeZone = TimeZone.getTimeZone(timePropertyName1);
                                    } else {
                                        timeZone = TimeZone.getDefault();
                                    }
                                } else if(timePropertyName0.length() > 2 && Arrays.asList(TimeZone.getAvailableIDs()).contains(timePropertyName0)) {
                                    timeFormat = defaultTimeFormat;
                                    timeZone = TimeZone.getTimeZone(timePropertyName0);
                                } else {
                                    // an unrecognised format fails below and aborts the whole expression
                                    timeFormat = null;
                                }
                            }

                            // Unlike %d, this formatting sits outside an inner try, so a bad
                            // pattern or null format sends the whole expression to the outer
                            // catch.
                            GregorianCalendar cal = new GregorianCalendar();
                            cal.setTime(form.getLastModified());
                            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
                            sdf.setTimeZone(timeZone);
                            sb.append(sdf.format(cal.getTime()));
                            break;
                        case 's': //form space
                            // No bracket and an empty bracket "[]" both select the project name.
                            // An unrecognised property appends nothing.
                            String formSpacePropertyName = getPropertyName(scanner);
                            if(!TextUtils.isEmpty(formSpacePropertyName)) {
                                if(PROPERTY_NAME.equalsIgnoreCase(formSpacePropertyName)) {
                                    appendValue(sb, form.getDataRecordWrapper().getProjectName());
                                } else if(PROPERTY_ID.equalsIgnoreCase(formSpacePropertyName)) {
                                    appendValue(sb, form.getDataRecordWrapper().getFormSpaceId());
                                }
                            } else {
                                appendValue(sb, form.getDataRecordWrapper().getProjectName());
                            }
                            break;
                        case 'f': //form def
                            // "name" and "id" are matched case-insensitively; an empty or missing
                            // argument gives the form name.
                            String formDefinitionPropertyName = getPropertyName(scanner);
                            if(!TextUtils.isEmpty(formDefinitionPropertyName)) {
                                if(PROPERTY_NAME.equalsIgnoreCase(formDefinitionPropertyName)) {
                                    appendValue(sb, form.getName());
                                } else if(PROPERTY_ID.equalsIgnoreCase(formDefinitionPropertyName)) {
                                    appendValue(sb, form.getDataRecordWrapper().getFormIdentifier());
                                }
                            } else {
                                appendValue(sb, form.getName());
                            }
                            break;
                        case 'u': //user
                            // An absent argument gives the username. Recognised properties are
                            // username, displayName, id, name and email, in any letter case.
                            String userPropertyName = getPropertyName(scanner);
                            if(!TextUtils.isEmpty(userPropertyName)) {
                                if(PROPERTY_USERNAME.equalsIgnoreCase(userPropertyName)) {
                                    appendValue(sb, AccountDetails.getInstance(context).getUsername());
                                } else if(PROPERTY_DISPLAY_NAME.equalsIgnoreCase(userPropertyName)) {
                                    appendValue(sb, AccountDetails.getInstance(context).getUserDisplayName());
                                } else if(PROPERTY_ID.equalsIgnoreCase(userPropertyName)) {
                                    appendValue(sb, AccountDetails.getInstance(context).getUserId());
                                } else if(PROPERTY_NAME.equalsIgnoreCase(userPropertyName)) {
                                    appendValue(sb, AccountDetails.getInstance(context).getUserFullName());
                                } else if(PROPERTY_EMAIL.equalsIgnoreCase(userPropertyName)) {
                                    appendValue(sb, AccountDetails.getInstance(context).getUserEmail());
                                }
                            } else {
                                appendValue(sb, AccountDetails.getInstance(context).getUsername());
                            }
                            break;
                        case 'r': //dispatched ref
                            // The argument is read even when nothing is appended, so its brackets
                            // are consumed and never printed as literal text.
                            String referenceNumberPropertyName = getPropertyName(scanner);
                            // Output appears only for dispatched records; otherwise the directive
                            // expands to nothing.
                            if(!TextUtils.isEmpty(form.getDataRecordMetadata().getDispatchedId())) {
                                if (!TextUtils.isEmpty(referenceNumberPropertyName)) {
                                    if(PROPERTY_REFERENCE_NUMBER.equalsIgnoreCase(referenceNumberPropertyName)) {
                                        appendValue(sb, form.getDataRecordMetadata().getDispatchedId());
                                    } else if(PROPERTY_ID.equalsIgnoreCase(referenceNumberPropertyName)) {
                                        appendValue(sb, form.getDataRecordMetadata().getId());
                                    } else if(PROPERTY_NAME.equalsIgnoreCase(referenceNumberPropertyName)) {
                                        appendValue(sb, form.getDataRecordMetadata().getName());
                                    }
                                } else {
                                    appendValue(sb, form.getDataRecordMetadata().getDispatchedId());
                                }
                            }
                            break;
                        case 'v': //version
                            String versionPropertyName = getPropertyName(scanner);
                            if(!TextUtils.isEmpty(versionPropertyName)) {
                                if(PROPERTY_VERSION.equalsIgnoreCase(versionPropertyName)) {
                                    // "version", or no argument, prints the wrapper's iteration,
                                    // while "id" prints its getVersion value.
                                    appendValue(sb, form.getDataRecordWrapper().getIteration());
                                } else if(PROPERTY_ID.equalsIgnoreCase(versionPropertyName)) {
                                    appendValue(sb, form.getDataRecordWrapper().getVersion());
                                }
                            } else {
                                appendValue(sb, form.getDataRecordWrapper().getIteration());
                            }
                            break;
                        case 'a': //answer
                            // The first bracket is the question label. Without one, the label is
                            // null and the lookup most likely finds no question.
                            String label = getPropertyName(scanner);
                            Question question = answerContainer.getQuestionByLabel(label);
                            QuestionAnswer questionAnswer = (question == null) ? null : answerContainer.getQuestionAnswer(question.getIdentifier());

                            String properties = getPropertyName(scanner);
                            // The second bracket is a colon-separated fallback chain. In
                            // "%a[Site][coordinates.latitude:errorMessage]", the latitude is used
                            // when coordinates exist, and otherwise the error message.
                            String[] array = LangUtils.isEmpty(properties) ? null : properties.split(":");

                            String answer = extractAnswer(context, question, questionAnswer, array);
                            // Null means the question or its answers are missing, so nothing is
                            // appended and the rest of the expression still resolves.
                            if(answer != null) {
                                sb.append(answer);
                            }
                            break;
                        default:
                            // Any unknown directive letter, such as "%x", logs the expression and
                            // discards the whole result instead of leaving the directive as text.
                            LogUtils.log(DataRecordNameResolver.class, Level.INFO, context.getResources().getString(R.string.ErrorInDRELFormat) + expression);
                            return null;
                    }
                } else {
                    sb.append(character);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Catches an unterminated bracket, a null time format, failing attachment reads and
            // null-data lookups, and reports them all as a null result.
            LogUtils.log(DataRecordNameResolver.class, Level.INFO, "There was a problem saving. Could not generating the draft name please check the DREL expressions on the server: " + expression);
            return null;
        }
    }

    /**
     * Null and empty values both add nothing, so a missing field collapses to an empty spot in the
     * name.
     */
    private static void appendValue(StringBuilder sb, String value) {
        if(!TextUtils.isEmpty(value)) {
            sb.append(value);
        }
    }

    private static String getPropertyName(Scanner s) throws Exception {
        return getPropertyName(s, null);
    }

    /**
     * Reads a property only when '[' immediately follows the current position, with no spaces
     * allowed. Text up to the first ']' is returned, so brackets cannot nest. An empty pair "[]"
     * returns "" rather than defaultValue.
     */
    private static String getPropertyName(Scanner s, String defaultValue) throws Exception {
        if(s.hasNext() && s.peek() == '[') {
            s.next();   //retrieves the '['
            StringBuilder sb = new StringBuilder(); //populate this with the property name from now on.
            while(s.hasNext()) {
                char character = s.next();
                if(character == ']') {
                    // all property names end with this character
                    return sb.toString();
                } else {
                    sb.append(character);
                }
            }
            // Reached when the input ends before ']', e.g. "%a[Site"; this aborts the whole
            // expression.
            throw new Exception("Invalid expression! Missing end bracket.");
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when the question or answer is missing or has no answer list, and "" when every
     * item yields null. Otherwise it formats each answer item by the question's data type and
     * joins the results.
     */
    private static String extractAnswer(Context context, Question question, QuestionAnswer questionAnswer, String[] properties) throws IOException {
        if(question != null && questionAnswer != null) {
            // Keeps only items that produced a value, so the joined output has no blank entries
            // between separators.
            List<String> nonNullValues = new LinkedList<>(); //used to prevent empty brackets or parenthesis

            List<?> answers = questionAnswer.getAnswers();
            String propertyValue;

            if(answers == null) {
                return null;
            }

            QuestionDataType dataType = QuestionDataType.fromValue(questionAnswer.getQuestionDataType());
            // Multi-valued answers, such as several images, are formatted item by item and joined
            // afterwards.
            for(Object answer : answers) {
                switch(dataType) {
                    case GEOLOCATION:
                        // The default is stored back into properties, so every later item reuses
                        // the same single-property chain.
                        properties = (properties == null) ? new String[] {PROPERTY_DEFAULT_GEO} : properties;
                        propertyValue = null;
                        // The chain is tried in order, and the first property returning non-null
                        // wins for this item.
                        for(String property : properties) {
                            propertyValue = getValue((GeoStampAnswer) answer, property);
                            if(propertyValue != null) {
                                break; //no need to retrieve more values
                            }
                        }
                        break;
                    case FILE:
                    case AUDIO:
                    case IMAGE:
                    case SIGNATURE:
                        properties = (properties == null) ? new String[] {PROPERTY_DEFAULT_ATTACHMENT} : properties;
                        propertyValue = null;
                        for(String property : properties) {
                            propertyValue = getValue((AttachmentAnswer) answer, property);
                            if(propertyValue != null) {
                                break; //no need to retrieve more values
                            }
                        }
                        break;
                    case BARCODE:
                        properties = (properties == null) ? new String[] {PROPERTY_DEFAULT_BARCODE} : properties;
                        propertyValue = null;
                        for(String property : properties) {
                            propertyValue = getValue((BarcodeAnswer) answer, property);
                            if(propertyValue != null) {
                                break; //no need to retrieve more values
                            }
                        }
                        break;
                    case CURRENCY:
                        propertyValue = NumberUtils.formatCurrencyNumber(((CurrencyAnswer) answer).getValue(), false);
                        break;
                    case CREDITCARD:
                        propertyValue = ((CreditCardAnswer) answer).getTransactionId();
                        break;
                    case DATE:
                        // The stored answer string is parsed and then reformatted for local
                        // display, so the output does not follow the stored text form.
                        propertyValue = DateTimeUtil.formatDateToLocal(DateTimeUtil.parseDate(answer.toString()));
                        break;
                    case TIME:
                        boolean is24HourFormat = DateFormat.is24HourFormat(context);
                        propertyValue = DateTimeUtil.formatTimeToLocalTimeZone(DateTimeUtil.parseDateTime(answer.toString()), is24HourFormat);
                        break;
                    case TIMESTAMP:
                        propertyValue = DateTimeUtil.formatDateTimeToLocal(DateTimeUtil.parseDateTime(answer.toString()));
                        break;
                    case DURATION:
                        // The precision comes from the question's configuration, and each answer
                        // item must be a Long or the cast throws into the outer catch.
                        propertyValue = DurationUtils.convertToString(DurationUtils.getPrecision(question.getDataConfiguration().getPrecision()), (Long) answer);
                        break;
                    case YESNO:
                        Resources resources = context.getResources();
                        // Only the text "true", in any letter case, maps to the Yes string; every
                        // other value shows the No string.
                        propertyValue = "true".equalsIgnoreCase(answer.toString()) ?
                                resources.getString(R.string.Yes) : resources.getString(R.string.No);
                        break;
                    default:
                        propertyValue = answer.toString();
                } //switch

                if(propertyValue != null) {
                    nonNullValues.add(propertyValue);
                }
            }//for

            return (nonNullValues.size() > 0) ? joinPropertyValues(nonNullValues) : "";
        } else {
            return null;
        }
    }

    /**
     * Property names are matched case-sensitively here, unlike the %s, %f and %u arguments, and an
     * unknown name returns null so the next property in the chain is tried.
     */
    public static String getValue(AttachmentAnswer answer, String property) throws IOException {
        switch(property) {
            case PROPERTY_ATTACHMENT_BYTES:
                // The whole file is read into memory. The reported number is the length of its
                // Base64 encoding with DEFAULT flags, so it is about four thirds of the raw size
                // plus any line breaks, not the file size.
                byte[] result = FileUtils.readBytes(new File(answer.getFilename()));
                byte[] base64 = Base64.encode(result, Base64.DEFAULT);
                return base64.length + " bytes";
            case PROPERTY_ATTACHMENT_CONTENT_TYPE:
                String mimeType = FileUtils.getMimeType(new File(answer.getFilename()));
                // An empty MIME type becomes null, letting a later property in the chain supply
                // the value.
                return !TextUtils.isEmpty(mimeType) ? mimeType : null;
            case PROPERTY_ATTACHMENT_FILENAME:
                // Only the last path element is kept, e.g. "/data/files/photo.jpg" becomes
                // "photo.jpg".
                return new File(answer.getFilename()).getName();
        }

        return null;
    }

    /**
     * Matches the two barcode properties exactly and returns null for anything else.
     */
    private static String getValue(BarcodeAnswer answer, String property) {
        switch(property) {
            case PROPERTY_BARCODE_TYPE:
                return answer.getBarcodeType();
            case PROPERTY_BARCODE_VALUE:
                return answer.getBarcodeValue();
        }

        return null;
    }

    /**
     * The coordinate properties return null when no coordinates were captured, so a chain like
     * "coordinates:errorMessage" can fall through to the error text.
     */
    private static String getValue(GeoStampAnswer answer, String property) {
        switch(property) {
            case PROPERTY_GEO_ERROR_MESSAGE:
                return answer.getErrorMessage();
            case PROPERTY_GEO_SOURCE:
                return answer.getGeoSource();
            case PROPERTY_GEO_COORDINATES:
                // Latitude and longitude are joined with a bare comma, e.g. 45.50123 and -73.5678
                // give "45.5,-73.57".
                return (answer.getCoordinates() != null) ?
                        String.format("%s,%s", DECIMAL_FORMAT_LOCATION.format(answer.getCoordinates().getLatitude()), DECIMAL_FORMAT_LOCATION.format(answer.getCoordinates().getLongitude()))
                        : null;
            case PROPERTY_GEO_COORDINATES_LATITUDE:
                return (answer.getCoordinates() != null) ? DECIMAL_FORMAT_LOCATION.format(answer.getCoordinates().getLatitude()) : null;
            case PROPERTY_GEO_COORDINATES_LONGITUDE:
                return (answer.getCoordinates() != null) ? DECIMAL_FORMAT_LOCATION.format(answer.getCoordinates().getLongitude()) : null;
            case PROPERTY_GEO_TIMESTAMP:
                return (answer.getTimestamp() != null) ? DateTimeUtil.formatDateTimeToLocal(DateTimeUtil.parseDateTime(answer.getTimestamp())) : null;
            case PROPERTY_GEO_SUCCESS:
                // Always non-null, so any property placed after "success" in a chain is never
                // reached.
                return String.valueOf(answer.isSuccess());
        }

        return null;
    }

    /**
     * One value is returned as it is; several values are wrapped as "[a, b]". A null or empty list
     * gives "".
     */
    public static String joinPropertyValues(List<String> values) {
        StringBuilder sb = new StringBuilder();
        if(values != null && !values.isEmpty()) {
            if(values.size() > 1) {
                sb.append('[');
            }

            sb.append(StringUtil.join(values, ", "));

            if(values.size() > 1) {
                sb.append(']');
            }
        }

        return sb.toString();
    }


    /**
     * A simple scanner which allows to move through the characters in the input quickly.
     *
     */
    private static class Scanner {

        /**
         * Position of the next character to return; it only moves forward, and only next()
         * advances it.
         */
        private int index = 0;
        private final String content;

        public Scanner(String content) {
            this.content = content;

            // Rejecting empty content means callers can assume at least one character on the first
            // hasNext call.
            if(content == null || content.length() == 0) {
                throw new IllegalArgumentException("Content can't be null or empty!");
            }
        }

        public boolean hasNext() {
            return index < content.length();
        }

        /**
         * Returns char 0 once input is exhausted instead of throwing, so callers must check
         * hasNext to tell a real character from the end.
         */
        public char next() {
            if(hasNext()) {
                return content.charAt(index++);
            } else {
                return (char) 0;
            }
        }

        /**
         * Looks ahead without consuming, letting getPropertyName check for '[' before committing
         * to read a bracket.
         */
        public char peek() {
            if(hasNext()) {
                return content.charAt(index);
            } else {
                return (char)0;
            }
        }
    }
}
