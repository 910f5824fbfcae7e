/*
 * Immutable set of support contacts. The no-argument constructor fills email, phone and URL from
 * app string resources and leaves the additional info null.
 */
package com.cytario.forms.manage.models.supportinfo;

import com.prontoforms.mobileforms.R;
import com.cytario.prontoforms.Constants;

public class SupportInfoData {

    private final String email;
    private final String phone;
    private final String url;
    private final String additionalInfo;

    public SupportInfoData() {
        this.email = Constants.getString(R.string.support_email);
        this.phone = Constants.getString(R.string.support_phone_number);
        this.url = Constants.getString(R.string.support_url);
        // Instances built this way always return null from getAdditionalInfo, so callers must
        // handle it.
        this.additionalInfo = null;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getURL() {
        return url;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
