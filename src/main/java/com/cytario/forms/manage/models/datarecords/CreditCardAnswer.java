/*
 * Stores a card payment in a data record: the result fields of a transaction plus the amount as a
 * CurrencyAnswer, which carries both the value and the currency code. Every field is a plain
 * property with no validation. responseCode is free text here, with none of the status checks
 * CreditCardTransaction offers.
 */
package com.cytario.forms.manage.models.datarecords;

public class CreditCardAnswer {
    private String responseCode;
    private String transactionId;
    private String timestamp;
    private String cardType;
    private String redactedCardNumber;
    /**
     * Null until set; unlike the text amounts of a transaction, this holds a numeric double value.
     */
    private CurrencyAnswer amount;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    public CurrencyAnswer getAmount() {
        return amount;
    }

    public void setAmount(CurrencyAnswer amount) {
        this.amount = amount;
    }
}
