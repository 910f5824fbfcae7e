/*
 * Root of the data record tree: the record holds pages, each page holds sections, and the answers
 * sit below those sections. Beside the tree it keeps identifying fields, a record timestamp and an
 * optional geo stamp. The pages list starts empty rather than null, so callers can add pages at
 * once, but setPages can replace it with null.
 */
package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

/**
 * The data record as stored and uploaded. pageIndex and totalFileSize are local bookkeeping that
 * DataRecord.toUploadString removes, as it removes identifier for records that were not
 * dispatched.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class DataRecordModel {
    private String identifier;
    private String iterationId;
    private String viewId;
    private String name;
    private TimeStamp timestamp;
    private GeoStampAnswer geoStamp;
    // Primitive ints default to 0, so a new record reads pageIndex 0 and totalFileSize 0 until
    // they are set.
    private int pageIndex;
    private int totalFileSize;
    // getPages returns this list itself, not a copy, so adding to the returned list changes the
    // record.
    private List<Page> pages = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIterationId() {
        return iterationId;
    }

    public void setIterationId(String iterationId) {
        this.iterationId = iterationId;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TimeStamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStamp timestamp) {
        this.timestamp = timestamp;
    }

    public GeoStampAnswer getGeoStamp() {
        return geoStamp;
    }

    public void setGeoStamp(GeoStampAnswer geoStamp) {
        this.geoStamp = geoStamp;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }
}
