/*
 * Holds one card payment in two halves. The request fields (amount, payer name and contact,
 * address, invoice number, description, currency) are filled through setters. The result fields
 * (card type, redacted number, response code, timestamp, transaction id) are set once a payment
 * app answers. The three status checks read only responseCode, so nothing counts as processed,
 * approved or cancelled until setResponseCode runs. Apart from those checks the class has only
 * getters and setters with no validation, and every field starts null.
 */
package com.cytario.forms;

import com.cytario.prontoforms.utils.LangUtils;

/**
 * A card payment of a credit card question: the request filled from other questions, and the
 * result a payment app returns. The response code is "Approved", "Declined", "Cancelled" or
 * "Error".
 */
public class CreditCardTransaction {
    /**
     * Compared case-insensitively in isApproved, so "approved" or "APPROVED" also match; the same
     * holds for the cancelled constant.
     */
    public static final String RESPONSE_APPROVED = "Approved";
    public static final String RESPONSE_CANCELLED = "Cancelled";

    /**
     * The request fields from here down to currency are kept as text exactly as set; this class
     * does no parsing or formatting.
     */
    private String amount;
    /**
     * Separate from amount; nothing here relates the two or copies one into the other.
     */
    private String chargedAmount;
    private String firstName;
    private String lastName;
    private String company;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String invoiceNumber;
    private String description;
    private String currency;

    /**
     * The result fields start null and stay null until their setters run; of these, only
     * responseCode affects the status checks.
     */
    private String cardType;
    private String redactedCardNumber;
    private String responseCode;
    private String timestamp;
    private String transactionId;

    /**
     * True once a response code is recorded, whatever its value.
     */
    public boolean isProcessed() {
        // A "Declined" or "Error" code also makes this true; only an empty code, as
        // LangUtils.isEmpty judges it, leaves it false.
        return !LangUtils.isEmpty(responseCode);
    }

    public boolean isApproved() {
        // Called on the constant, and equalsIgnoreCase returns false for a null argument, so a
        // transaction with no response yet is not approved and needs no null check.
        return RESPONSE_APPROVED.equalsIgnoreCase(responseCode);
    }

    public boolean isCancelled() {
        // Null-safe in the same way as isApproved: "CANCELLED" matches and null gives false.
        return RESPONSE_CANCELLED.equalsIgnoreCase(responseCode);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getChargedAmount() {
        return chargedAmount;
    }

    public void setChargedAmount(String chargedAmount) {
        this.chargedAmount = chargedAmount;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public void setRedactedCardNumber(String redactedCardNumber) {
        this.redactedCardNumber = redactedCardNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Setting this is what changes isProcessed, isApproved and isCancelled; setting null resets
     * all three to false.
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
