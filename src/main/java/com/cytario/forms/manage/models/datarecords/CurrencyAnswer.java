package com.cytario.forms.manage.models.datarecords;

/**
 * A monetary value with its currency code, e.g. 12.5 "USD".
 */
public class CurrencyAnswer {
    private double value;
    private String currency;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
