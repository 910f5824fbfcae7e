/*
 * Plain data holder for the team section of the account details, filled by deserialization and
 * read only through getters. The nested Usage uses boxed Long, so a missing number stays null
 * instead of becoming 0, and that is what lets a null allowance mean no limit. The eptt array and
 * primaryContact stay null unless they are set.
 */
package com.cytario.forms.manage.models.accountdetails;

/**
 * The team part of the account. A null "allowed" in a usage means no limit.
 */
public class TeamsDetails {

    private String id;
    private String organizationName;
    private String tier;
    private String state;
    private String problemContactEmail;
    /**
     * apiCalls and drs share the Usage shape; either may itself be null, so check it before
     * reading used or allowed.
     */
    private Usage apiCalls;
    private Usage drs;
    private String timeZone;
    private String locale;
    private PttApplication[] eptt;
    private PrimaryContact primaryContact;

    public String getId() {
        return id;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getTier() {
        return tier;
    }

    public String getState() {
        return state;
    }

    public String getProblemContactEmail() {
        return problemContactEmail;
    }

    public Usage getApiCalls() {
        return apiCalls;
    }

    public Usage getDrs() {
        return drs;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public PttApplication[] getEptt() {
        return eptt;
    }

    public PrimaryContact getPrimaryContact() {
        return primaryContact;
    }

    /**
     * How much of an allowance is used: {"used": 120, "allowed": 1000}.
     */
    public static class Usage {
        /**
         * Boxed so that absence is distinct from zero, e.g. used 120 with allowed null reads as
         * 120 used of an unlimited allowance; unboxing a null here throws NullPointerException.
         */
        private Long used;
        private Long allowed;

        public Long getUsed() {
            return used;
        }

        public Long getAllowed() {
            return allowed;
        }
    }

    public static class PrimaryContact {
        private String name;
        private String email;
        private String phoneNumber;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }
}
