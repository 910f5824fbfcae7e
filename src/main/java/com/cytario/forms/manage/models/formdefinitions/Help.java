/*
 * Help content for a question, reached through Question.getHelp, made of a type string plus video
 * key, video URL, HTML text and link fields. Nothing here ties the type to which fields are
 * filled, so any of them may be null.
 */
package com.cytario.forms.manage.models.formdefinitions;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class Help {
    private String type;
    private String videoKey;
    private String videoUrl;
    private String htmlText;
    private String url;
    // Boxed, so null is possible and differs from false.
    private Boolean linkExternal;

    public String getType() {
        return type;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getLinkExternal() {
        return linkExternal;
    }
}
