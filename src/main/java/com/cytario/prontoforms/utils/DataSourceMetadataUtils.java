package com.cytario.prontoforms.utils;

import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceHeader.DataRecord;
import com.cytario.prontoforms.DataSourceHeader.Description;
import com.cytario.prontoforms.DataSourceHeader.Latitude;
import com.cytario.prontoforms.DataSourceHeader.Longitude;
import com.cytario.prontoforms.DataSourceHeader.Metadata;
import com.cytario.prontoforms.DataSourceHeader.Title;
import com.cytario.prontoforms.DataSourceHeader.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing out metadata information from data source field definition.
 */
public class DataSourceMetadataUtils {

    /**
     * Optional "{expr[:type]}" prefix, then a tail that may contain "[extra]". For "{*:title}Site
     * [Name]", group 1 is "{*:title}", 2 is "*", 3 is "title", 4 is "Site [Name]" and 5 is "Name".
     * "." does not match line breaks, so a header that contains one fails matches().
     */
    private static final Pattern PATTERN = Pattern.compile("(\\{(.*?)(?::(.*?))?\\})?(.*?(?:\\[(.*)\\].*)?)");
    private static final int GROUP_EXPRESSION = 1;
    private static final int GROUP_DISPLAY_TEXT = 2;
    private static final int GROUP_TYPE = 3;
    private static final int GROUP_TAIL = 4;
    private static final int GROUP_EXTRA_DISPLAY_TEXT = 5;
    private static final int GROUP_WHOLE_NAME = 0;

    /**
     * Convenience method to parse given raw header string entity into a {@link Metadata} object,
     * containing field name and a label.
     * If {@code rawHeader} is {@code null}, this method returns {@code null}.
     *
     * @param rawHeader raw header string to parse
     * @return Metadata object equivalent of raw header string
     */
    public static DataSourceHeader.Metadata parseMetadata(final String rawHeader) {
        if (rawHeader == null) return null;
        String name = null;
        String label = null;
        Type type = null;
        final Matcher matcher = PATTERN.matcher(rawHeader);
        // When the match fails, name, label and type all stay null, but a Metadata object is still
        // returned.
        if (matcher.matches()) {
            // The name keeps its braces, e.g. "{*:title}". It is null when the header has no brace
            // prefix.
            name = extractExpression(matcher);
            label = extractDisplayText(matcher);
            type = parseType(matcher);
        }
        final Metadata metadata = new Metadata(name, label);
        metadata.setType(type);
        return metadata;
    }

    private static String extractExpression(final Matcher matcher) {
        return matcher.group(GROUP_EXPRESSION);
    }

    private static String extractDisplayText(final Matcher matcher) {
        String label = matcher.group(GROUP_DISPLAY_TEXT);
        if (label == null) {
            // No braces: display the whole name
            label = matcher.group(GROUP_WHOLE_NAME);
        } else if (label.equals("")) {
            // {} or {:type}: no display text
            label = null;
        } else if (label.equals("_")) {
            // {_}: display only the part after the braces
            final String tail = matcher.group(GROUP_TAIL);
            if (LangUtils.isEmpty(tail)) {
                label = null;
            } else {
                label = tail;
            }
        } else if (label.equals("*")) {
            // {*}: display the [part] only
            label = matcher.group(GROUP_EXTRA_DISPLAY_TEXT);
        } else {
            // {Name}: display "Name"
        }
        return label;
    }

    private static Type parseType(final Matcher matcher) {
        final String typeWithParams = matcher.group(GROUP_TYPE);
        if (typeWithParams == null) return null;
        // Parameters are separated by "|". "dr|src|col" gives DataRecord("src", "col"), and
        // "dr|src" leaves the column null.
        final String[] params = typeWithParams.split("\\|");
        Type type;
        switch (params[0].toLowerCase()) {
            case "lat":
                type = new Latitude();
                break;
            case "lon":
                type = new Longitude();
                break;
            case "title":
                type = new Title();
                break;
            case "desc":
                type = new Description();
                break;
            case "dr":
                // "dr" needs a data source id. "dr" or "dr|" leaves params with one element, so
                // no type is given.
                if (params.length < 2) {
                    type = null;
                    break;
                }
                final String dataSourceId = params[1];
                final String columnName = params.length >= 3 ? params[2] : null;
                type = new DataRecord(dataSourceId, columnName);
                break;
            // Unknown type names give a null type instead of failing the parse.
            default:
                type = null;
        }
        return type;
    }

}
