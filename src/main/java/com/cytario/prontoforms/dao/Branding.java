package com.cytario.prontoforms.dao;

import android.graphics.Bitmap;

/**
 * The team's branding as the home screen shows it: company name, theme, logo and when it last
 * changed (ms).
 */
public class Branding {

    private String mCompanyName;
    private boolean mDarkTheme;
    private long mLastUpdateDate;
    private Bitmap mLogo;

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public boolean isDarkTheme() {
        return mDarkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        mDarkTheme = darkTheme;
    }

    public long getLastUpdateDate() {
        return mLastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        mLastUpdateDate = lastUpdateDate;
    }

    public Bitmap getLogo() {
        return mLogo;
    }

    public void setLogo(Bitmap logo) {
        mLogo = logo;
    }
}
