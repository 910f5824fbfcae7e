/*
 * Caches the signed-in account's team, user and contact details as one shared instance backed by a
 * row of the account-details table. getInstance creates it on first use by reading that row.
 * update(AccountDetailsModel) replaces every field from a server model and writes them all back
 * with a fresh timestamp, while update() refreshes only the timestamp. clearInstance drops the
 * cached object, so the next getInstance reloads it from the table.
 */
package com.cytario.forms;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.manage.models.accountdetails.AccountDetailsModel;
import com.cytario.forms.manage.models.accountdetails.PttApplication;
import com.cytario.forms.manage.models.accountdetails.TeamsDetails;
import com.cytario.forms.manage.models.accountdetails.UserDetails;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.data.AccountDetailsTable;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;

import java.util.Date;

public final class AccountDetails {
	/**
	 * isUserRoleAdmin compares userRole against this ignoring case.
	 */
	public final static String USER_ROLE_ADMIN = "ProntoAdmin";
	private String teamID;
	private String teamName;
	private String teamTier;
	private String teamState;
	private String teamEmail;
	/**
	 * Stored as "used/allowed" text built in update, not as numbers.
	 */
	private String teamAPICalls;
	private String teamDRs;
	private String teamTimeZone;
	private String teamLocale;
	private PttApplication[] teamPttApplications;
	
	private String userID;
	private String username;
	private String userRole;
	private boolean userVerified;
	private String userDRs;
	private String userTimeZone;
	private String userEmail;
	private String userLocale;
	private String userFirstName;
	private String userLastName;
	private String userDisplayName;
	
	private String contactName;
	private String contactEmail;
	private String contactPhone;
	
	/**
	 * The shared instance. It is null until getInstance first runs and becomes null again after
	 * clearInstance.
	 */
	private static AccountDetails account;
	private AccountDetailsTable mAccountDetailsTable;
	/**
	 * Time of the last load or update, kept both here and in the table.
	 */
	private Date lastUpdated;

	private AccountDetails(Context context) {
		mAccountDetailsTable = ItemDatabaseHelper.getInstance(context).getAccountDetailsTable();
		// Only the first row is read. If the table is empty, every field stays null and
		// userVerified stays false.
		Cursor cursor = mAccountDetailsTable.query();
		try {
			if(cursor.moveToFirst()) {
				teamID = mAccountDetailsTable.getTeamId(cursor);
				teamName = mAccountDetailsTable.getTeamName(cursor);
				teamTier = mAccountDetailsTable.getTeamTier(cursor);
				teamState = mAccountDetailsTable.getTeamState(cursor);
				teamEmail = mAccountDetailsTable.getTeamEmail(cursor);
				teamAPICalls = mAccountDetailsTable.getTeamApiCalls(cursor);
				teamDRs = mAccountDetailsTable.getTeamDrs(cursor);
				teamTimeZone = mAccountDetailsTable.getTeamTimeZone(cursor);
				teamLocale = mAccountDetailsTable.getTeamLocale(cursor);
				String teamPttAppsJson = mAccountDetailsTable.getTeamPttAppsJson(cursor);
				// The table keeps the applications as JSON text, and it is turned back into an
				// array here.
				teamPttApplications = JsonUtils.fromJson(teamPttAppsJson, PttApplication[].class);

				userID = mAccountDetailsTable.getUserId(cursor);
				username = mAccountDetailsTable.getUsername(cursor);
				userRole = mAccountDetailsTable.getUserRole(cursor);
				userVerified = mAccountDetailsTable.getUserVerified(cursor);
				userDRs = mAccountDetailsTable.getUserDrs(cursor);
				userEmail = mAccountDetailsTable.getUserEmail(cursor);
				userTimeZone = mAccountDetailsTable.getUserTimeZone(cursor);
				userLocale = mAccountDetailsTable.getUserLocale(cursor);
				userFirstName = mAccountDetailsTable.getUserFirstName(cursor);
				userLastName = mAccountDetailsTable.getUserLastName(cursor);
				userDisplayName = mAccountDetailsTable.getUserDisplayName(cursor);

				contactName = mAccountDetailsTable.getContactName(cursor);
				contactEmail = mAccountDetailsTable.getContactEmail(cursor);
				contactPhone = mAccountDetailsTable.getContactPhone(cursor);
				lastUpdated = mAccountDetailsTable.getLastUpdated(cursor);
			}
		} finally {
			// Runs in finally, so the cursor is released even when a read fails.
			IOUtils.closeQuietly(cursor);
		}
	}
	
	// Team Information
	public String getTeamId()				{ return teamID;		}
	public String getTeamName() 			{ return teamName;		}
	public String getTeamTier()				{ return teamTier;		}
	public String getTeamState()			{ return teamState; 	}
	public String getSupportEmail()			{ return teamEmail;		}
	public String getAPICalls() 			{ return teamAPICalls;	}
	public String getTeamDataRecords()		{ return teamDRs;		}
	public String getTeamTimeZone()			{ return teamTimeZone;	}
	/**
	 * Changes only the value in memory. Nothing is written to the table.
	 */
	public void setTeamTimeZone(String teamTimeZone) {
		this.teamTimeZone = teamTimeZone; }
	public PttApplication[] getTeamPttApplications() { return teamPttApplications; }

	// User Information
	public String getUserId()				{ return userID;		}
	public String getUsername() 			{ return username;		}
	public String getUserRole()				{ return userRole;		}
	public boolean isAccountVerified()		{ return userVerified;	}
	public String getUserDataRecords()		{ return userDRs;		}
	public String getUserTimeZone() 		{ return userTimeZone;	}
	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone; }
	public void setUserEmail(String email) 	{
	    this.userEmail = email; }
	public String getUserEmail() {
	    return userEmail; }
	public String getUserFirstName() {
	    return userFirstName; }
	public String getUserLastName() {
	    return userLastName; }


	// Contact Information
	public String getContactName()			{ return contactName;	}
	public String getContactEmail() 		{ return contactEmail;	}
	public String getContactPhone() 		{ return contactPhone;	}
	
	// Get role information
	public boolean isUserRoleAdmin()	{
		// Null-safe and case-insensitive, so "prontoadmin" also counts as admin.
		return userRole != null && userRole.equalsIgnoreCase(USER_ROLE_ADMIN);
	}
	
	/**
	 * Stamps the current time in memory and in the table and leaves every other field as it was.
	 */
	public void update(){
		lastUpdated = new Date();
		mAccountDetailsTable.setLastUpdated(lastUpdated);
	}
	
	public void update(AccountDetailsModel accountDetailsModel) {
		TeamsDetails t = accountDetailsModel.getTeam();
		UserDetails u = accountDetailsModel.getUser();
		
		teamID = t.getId();
		teamName = t.getOrganizationName();
		teamTier = t.getTier();
		teamState = t.getState();
		teamEmail = t.getProblemContactEmail();
		// If 40 are used and 500 allowed, the result is "40/500". With a null allowance it becomes
		// "40/" followed by the infinity sign.
		teamAPICalls = t.getApiCalls().getUsed() + "/" + ((t.getApiCalls().getAllowed() == null) ? "\u221E" : t.getApiCalls().getAllowed());
		teamDRs = t.getDrs().getUsed() + "/" + ((t.getDrs().getAllowed() == null) ? "\u221E" : t.getDrs().getAllowed());
		teamTimeZone = t.getTimeZone();
		teamLocale   = t.getLocale();
		
		teamPttApplications = t.getEptt();
		// Serialized so the same array can be saved in the table as JSON text.
		String teamPttAppsJson = JsonUtils.toJson(teamPttApplications);
		
		userID = u.getId();
		userEmail = u.getEmail();
		username = u.getUsername();
		userRole = u.getRole();
		// Only the exact lowercase string "true" marks the account as verified.
		userVerified = u.getAccountVerified().equals("true");
		// Puts the user's own count over the team's allowance. A user count of 7 and a team
		// allowance of 100 gives "7/100".
		userDRs = u.getDrs() + "/" + ((t.getDrs().getAllowed() == null) ? "\u221E" : t.getDrs().getAllowed());
		userTimeZone = u.getTimeZone();
		userLocale   = u.getLocale();
		userFirstName = u.getFirstName();
		userLastName  = u.getLastName();
		userDisplayName = u.getDisplayName();
		
		// A missing primary contact, or a missing part of it, is stored as an empty string instead
		// of null.
		contactName = (t.getPrimaryContact() != null && t.getPrimaryContact().getName() != null) 
				? t.getPrimaryContact().getName() : "";
		contactEmail = (t.getPrimaryContact() != null && t.getPrimaryContact().getEmail() != null)
				? t.getPrimaryContact().getEmail() : "";
		contactPhone =  (t.getPrimaryContact() != null && t.getPrimaryContact().getPhoneNumber() != null) 
		        ? t.getPrimaryContact().getPhoneNumber() : "";
		
		lastUpdated = new Date();
		// Tier and state are written as localized display text, while the fields keep the raw
		// values from the model.
		mAccountDetailsTable.setAccountDetails(
				teamID, teamName, toTierString(teamTier), toStateString(teamState), teamEmail, teamAPICalls, teamDRs, teamTimeZone, teamLocale, teamPttAppsJson,
				userID, username, userRole, userVerified, userDRs, userTimeZone, userEmail, userLocale, userFirstName, userLastName, userDisplayName,
				contactName, contactEmail, contactPhone,
				lastUpdated);
	}

	/**
	 * Maps the three known tiers to string resources, ignoring case. For example, "PAID" gives the
	 * AccountTierPro text, and any other tier such as "enterprise" comes back unchanged.
	 */
	private String toTierString(String tier) {
		if (tier.equalsIgnoreCase("free")) return Constants.getString(R.string.AccountTierFree);
		if (tier.equalsIgnoreCase("paid")) return Constants.getString(R.string.AccountTierPro);
		if (tier.equalsIgnoreCase("lite")) return Constants.getString(R.string.AccountTierLite);

		return tier;
	}

	private String toStateString(String state) {
		// Calling equalsIgnoreCase on the constant makes this null-safe. Any state other than
		// "trial", including null, is shown as active.
		return Constants.getString("trial".equalsIgnoreCase(state) ? R.string.AccountStateTrial : R.string.AccountStateActive);
	}

	private boolean toBoolean(String s) {
		return s != null && (Constants.getString(R.string.Yes).equalsIgnoreCase(s) || Boolean.parseBoolean(s));
	}
	
	/**
	 * Created lazily. The context matters only on the first call, and later calls return the
	 * cached object whatever context they pass.
	 */
	public static AccountDetails getInstance(Context context) {
		if(account == null) 
			account = new AccountDetails(context);
		return account;
	}

	public static void clearInstance() {
		account = null;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * Joins the non-empty first and last names with a single space. "Ann" and "Lee" give "Ann
	 * Lee", "Ann" and "" give "Ann", and two empty names give "".
	 */
	public String getUserFullName() {
	    StringBuilder sb = new StringBuilder();
	    if (!TextUtils.isEmpty(this.userFirstName)) {
	        sb.append(this.userFirstName);
        }
        if (!TextUtils.isEmpty(this.userLastName)) {
	        if (sb.length() > 0)
                sb.append(" ");
            sb.append(this.userLastName);
        }
        return sb.toString();
	}
}
