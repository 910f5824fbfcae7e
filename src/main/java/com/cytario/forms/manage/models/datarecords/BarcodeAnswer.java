/*
 * Answer of a barcode scan as two strings, the barcode type and the scanned value, set
 * independently with no check that they agree.
 */
package com.cytario.forms.manage.models.datarecords;

public class BarcodeAnswer {
    private String barcodeType;
    private String barcodeValue;

    public String getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public void setBarcodeValue(String barcodeValue) {
        this.barcodeValue = barcodeValue;
    }
}
