/*
 * Read-only data settings for a question: type, label, precision and decimal places, currency,
 * range and pattern validation, link flags and a mapping, exposed only through getters.
 */
package com.cytario.forms.manage.models.formdefinitions;

/**
 * Type is a question data type value. Decimal places are kept as text and parsed by the callers;
 * the value bounds are Double and may be null. mapping is declared as Mapping so the router
 * mapping deserializer picks its subtype.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class DataConfiguration {
    private String type;
    private String label;
    private String precision;
    private String effect;
    private String minDecimalPlaces;
    private String maxDecimalPlaces;
    private String defaultCurrency;
    // rangeValidation is text and is read separately from the Double bounds below.
    private String rangeValidation;
    private String regularExpression;
    private String regularExpressionErrorMessage;
    // Unboxing either bound without a null check throws NullPointerException, for example minValue
    // when only an upper bound is given.
    private Double minValue;
    private Double maxValue;
    // The four link flags are primitive, so each is false unless set.
    private boolean provideLink;
    private boolean provideDialLink;
    private boolean provideSmsLink;
    private boolean linkExternal;
    // Declared with the base type; the object returned at runtime may be a subtype, so callers
    // test its class before casting.
    private Mapping mapping;

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getPrecision() {
        return precision;
    }

    public String getEffect() {
        return effect;
    }

    public String getMinDecimalPlaces() {
        return minDecimalPlaces;
    }

    public String getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public String getRangeValidation() {
        return rangeValidation;
    }

    public String getRegularExpression() {
        return regularExpression;
    }

    public String getRegularExpressionErrorMessage() {
        return regularExpressionErrorMessage;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public boolean getProvideLink() {
        return provideLink;
    }

    public boolean getProvideDialLink() {
        return provideDialLink;
    }

    public boolean getProvideSmsLink() {
        return provideSmsLink;
    }

    public boolean getLinkExternal() {
        return linkExternal;
    }

    public Mapping getMapping() {
        return mapping;
    }
}
