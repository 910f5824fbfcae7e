/*
 * Read-only settings for one question control, kept as plain fields with getters and no setters.
 * Which fields matter depends on the type: initial values and keyboard, attachment and quality
 * settings, aggregation, recap, duration, calculation and concatenation settings, or the gateway
 * with its card-field question ids. List fields start empty so callers can loop over them.
 * numberGenerationElements, the arrays, the nested references and the boxed flags stay null until
 * set.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * Type is a question type value. maxAttachments is kept as text. The card-field question ids are
 * optional and null when unset. numberGenerationElements stays null when the definition has none.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class ControlConfiguration {
    private String type;
    private String initialValue;
    private String secondInitialValue;
    private String initialValueSource;
    private String keyboardType;
    private String attachmentButtonText;
    // Kept as text, so a caller needing a count must parse it and handle a null or non-numeric
    // value.
    private String maxAttachments;
    private String audioQuality;
    private String pictureQuality;
    private String aggregationType;
    private String targetQuestionId;
    private String recapType;
    private String targetExceptionId;
    private String durationOperation;

    // The gateway and the card-field question ids after it are read as a group; each id is
    // optional and null when unset, so callers check each one.
    private String gateway;
    private String amountQuestionId;
    private String firstNameQuestionId;
    private String lastNameQuestionId;
    private String companyQuestionId;
    private String emailQuestionId;
    private String phoneQuestionId;
    private String addressQuestionId;
    private String cityQuestionId;
    private String stateQuestionId;
    private String zipQuestionId;
    private String countryQuestionId;
    private String invoiceNumberQuestionId;
    private String descriptionQuestionId;

    private SelectData selectData;
    // Starts as an empty list, so unless it is replaced it is never null.
    private List<ButtonGroupOption> options = new ArrayList<>();
    // The two arrays have no initializer and stay null when not set; callers null-check them
    // before reading a length.
    private String[] scanOptions;
    private String[] imageIds;
    private List<NumberGenerationElement> numberGenerationElements;
    private List<CalculationElement> calculationElements = new ArrayList<>();
    private List<ConcatenationElement> concatenationElements = new ArrayList<>();
    // Start and end dates and the duration are nested references, each null until set.
    private QuestionDateReference startDate;
    private QuestionDateReference endDate;
    private QuestionDurationReference duration;

    // The primitive flags default to false when unset. allowMap and stepSize are boxed, so an
    // unset value stays null and can be told apart from false or zero.
    private boolean requireNewPicture;
    private boolean allowBlankCanvas;
    private boolean allowUserSupplied;
    private Boolean allowMap;
    private boolean flipButtons;
    private boolean allowEditValue;
    private Double stepSize;

    public String getType() {
        return type;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public String getSecondInitialValue() {
        return secondInitialValue;
    }

    public String getInitialValueSource() {
        return initialValueSource;
    }

    public String getKeyboardType() {
        return keyboardType;
    }

    public String getAttachmentButtonText() {
        return attachmentButtonText;
    }

    public String getMaxAttachments() {
        return maxAttachments;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public String getPictureQuality() {
        return pictureQuality;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public String getTargetQuestionId() {
        return targetQuestionId;
    }

    public String getRecapType() {
        return recapType;
    }

    public String getTargetExceptionId() {
        return targetExceptionId;
    }

    public String getDurationOperation() {
        return durationOperation;
    }

    public String getGateway() {
        return gateway;
    }

    public String getAmountQuestionId() {
        return amountQuestionId;
    }

    public String getFirstNameQuestionId() {
        return firstNameQuestionId;
    }

    public String getLastNameQuestionId() {
        return lastNameQuestionId;
    }

    public String getCompanyQuestionId() {
        return companyQuestionId;
    }

    public String getEmailQuestionId() {
        return emailQuestionId;
    }

    public String getPhoneQuestionId() {
        return phoneQuestionId;
    }

    public String getAddressQuestionId() {
        return addressQuestionId;
    }

    public String getCityQuestionId() {
        return cityQuestionId;
    }

    public String getStateQuestionId() {
        return stateQuestionId;
    }

    public String getZipQuestionId() {
        return zipQuestionId;
    }

    public String getCountryQuestionId() {
        return countryQuestionId;
    }

    public String getInvoiceNumberQuestionId() {
        return invoiceNumberQuestionId;
    }

    public String getDescriptionQuestionId() {
        return descriptionQuestionId;
    }

    public SelectData getSelectData() {
        return selectData;
    }

    public List<ButtonGroupOption> getOptions() {
        return options;
    }

    public String[] getScanOptions() {
        return scanOptions;
    }

    // Returns the field itself, so a caller that writes into the array changes this configuration.
    public String[] getImageIds() {
        return imageIds;
    }

    // May return null, so loops over it need a null check first, unlike getCalculationElements and
    // getConcatenationElements.
    public List<NumberGenerationElement> getNumberGenerationElements() {
        return numberGenerationElements;
    }

    public List<CalculationElement> getCalculationElements() {
        return calculationElements;
    }

    public List<ConcatenationElement> getConcatenationElements() {
        return concatenationElements;
    }

    public QuestionDateReference getStartDate() {
        return startDate;
    }

    public QuestionDateReference getEndDate() {
        return endDate;
    }

    public QuestionDurationReference getDuration() {
        return duration;
    }

    public boolean isRequireNewPicture() {
        return requireNewPicture;
    }

    public boolean getAllowBlankCanvas() {
        return allowBlankCanvas;
    }

    public boolean getAllowUserSupplied() {
        return allowUserSupplied;
    }

    // Null when unset; assigning the result straight to a boolean unboxes it and throws
    // NullPointerException.
    public Boolean getAllowMap() {
        return allowMap;
    }

    public boolean isFlipButtons() {
        return flipButtons;
    }

    public boolean isAllowEditValue() {
        return allowEditValue;
    }

    // Null when no step size is set; unboxing it to double without a check throws
    // NullPointerException.
    public Double getStepSize() {
        return stepSize;
    }
}
