/*
 * Wraps one Help record so callers can read its kind string and compare it, ignoring case, against
 * the type constants. newInstance turns a null record into a null wrapper, so each wrapper starts
 * out holding a record.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.Help;

public final class HelpType {

    public static final String TYPE_HTML_TEXT = "HtmlText";
    public static final String TYPE_YOUTUBE_VIDEO = "YouTubeVideo";
    public static final String TYPE_WEB_LINK = "WebLink";

    public static final String PROPERTY_HTML_TEXT = "htmlText";
    public static final String PROPERTY_VIDEO_KEY = "videoKey";
    public static final String PROPERTY_VIDEO_URL = "videoUrl";
    public static final String PROPERTY_URL = "url";

    private Help mHelpData;

    /**
     * Returns null rather than a wrapper for a null record, so callers must check the result.
     */
    public static HelpType newInstance(Help helpData) {
        if (helpData == null) {
            return null;
        }
        return new HelpType(helpData);
    }

    private HelpType(Help helpData) {
        this.mHelpData = helpData;
    }

    public final String getType() {
        return mHelpData.getType();
    }

    public Help getHelpData() {
        return mHelpData;
    }

    public void setHelpData(Help helpData) {
        this.mHelpData = helpData;
    }

    /**
     * A null argument gives false; otherwise the record's type must be non-null, and a type of
     * "htmltext" matches TYPE_HTML_TEXT.
     */
    public final boolean isType(String type) {
        return type != null && getType().equalsIgnoreCase(type);
    }
}
