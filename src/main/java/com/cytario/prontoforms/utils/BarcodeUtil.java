package com.cytario.prontoforms.utils;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Utility class for manipulating with barcodes.
 */
public final class BarcodeUtil {

    /**
     * A map of barcode formats that match names we use internally such as "ean" to comma separated
     * string of Java equivalent such as EAN_8,EAN_13 for Java. Use lowercase for keys, because
     * that's how we compare them.
     */
    private static final Hashtable<String, String> BARCODE_FORMATS = new Hashtable<String, String>();

    public static final String UNKNOWN = "Unknown";
    public static final String UPC_A = "UPC_A";
    public static final String UPC_E = "UPC_E";
    public static final String EAN_8 = "EAN_8";
    public static final String EAN_13 = "EAN_13";
    public static final String CODE_39 = "CODE_39";
    public static final String CODE_128 = "CODE_128";
    public static final String ITF = "ITF";
    public static final String DATAMATRIX = "DATAMATRIX";
    /**
     * This second spelling of data matrix is the value stored under "datamatrix". ensureFormat
     * turns it into DATAMATRIX, and only DATAMATRIX has a server name.
     */
    public static final String DATA_MATRIX = "DATA_MATRIX";
    public static final String PDF417 = "PDF417";
    public static final String QR_CODE = "QR_CODE";
    /**
     * Server names pair one-to-one with the ten formats above. convertToServerFormat and
     * convertFromServerFormat must stay mirror images of each other.
     */
    public static final String SERVER_UPC_A = "UpcA";
    public static final String SERVER_UPC_E = "UpcE";
    public static final String SERVER_EAN_8 = "Ean8";
    public static final String SERVER_EAN_13 = "Ean13";
    public static final String SERVER_CODE_39 = "Code39";
    public static final String SERVER_CODE_128 = "Code128";
    public static final String SERVER_ITF = "Itf";
    public static final String SERVER_DATAMATRIX = "DataMatrix";
    public static final String SERVER_PDF417 = "Pdf417";
    public static final String SERVER_QR_CODE = "QrCode";

    private BarcodeUtil() {}

    static {
        // Keys must stay lowercase because contains and getEncoding lowercase their input before
        // lookup. Values hold one or more formats joined by commas, e.g. "upc" maps to
        // "UPC_A,UPC_E".
        BARCODE_FORMATS.put("upc", UPC_A + "," + UPC_E);
        BARCODE_FORMATS.put("ean", EAN_8 + "," + EAN_13);
        BARCODE_FORMATS.put("code39", CODE_39);
        BARCODE_FORMATS.put("code128", CODE_128);
        BARCODE_FORMATS.put("qrcode", QR_CODE);
        BARCODE_FORMATS.put("itf", ITF);
        BARCODE_FORMATS.put("datamatrix", DATA_MATRIX);
        BARCODE_FORMATS.put("pdf417", PDF417);
    }

    /**
     * Checks whether {@link #BARCODE_FORMATS} contains the key/the specified value
     *
     * @param key string key we are checking for
     * @return {@code true} if {@link #BARCODE_FORMATS} contains key
     */
    public static boolean contains(final String key) {
        // A null key gives false. Lowercasing with Locale.US stops locale rules such as Turkish
        // dotless i from changing the key.
        return key != null && BARCODE_FORMATS.containsKey(key.toLowerCase(Locale.US));
    }

    /**
     * Returns barcode encoding specified by barcode format. For example String specified by
     * "upc" key will return comma separated string UPC_A,UPC_E.
     *
     *
     * @param format string key we are looking for
     * @return barcode encoding specified by format string key or {@code null}
     * if the specified key is missing
     */
    public static String getEncoding(final String format) {
        // A null format throws NullPointerException here, unlike contains. A key that is not in
        // the map gives null.
        return BARCODE_FORMATS.get(format.toLowerCase(Locale.US));
    }

    /**
     * Verifies that the format is known by the application.
     *
     * @param format the format to verify
     * @return Either a known format as a String such as 'QR_CODE', or {@value #UNKNOWN}
     */
    public static String ensureFormat(final String format) {
        // Matching is exact and case-sensitive. Null and any other string give UNKNOWN.
        if (UPC_A.equals(format) || UPC_E.equals(format) || EAN_8.equals(format) || EAN_13.equals(format) ||
                CODE_39.equals(format) || CODE_128.equals(format) || QR_CODE.equals(format) || ITF.equals(format) ||
                DATAMATRIX.equals(format) || PDF417.equals(format)) {
            return format;
        } else if (DATA_MATRIX.equals(format)) {
            return DATAMATRIX;
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Converts a format to the server format.
     *
     * @param format format to convert
     * @return server-friendly format, or {@code null} if the supplied format isn't convertible
     */
    public static String convertToServerFormat(final String format) {
        // Only DATAMATRIX converts, not DATA_MATRIX, so run the value through ensureFormat first.
        // Null input gives null.
        if (UPC_A.equals(format)) return SERVER_UPC_A;
        if (UPC_E.equals(format)) return SERVER_UPC_E;
        if (EAN_8.equals(format)) return SERVER_EAN_8;
        if (EAN_13.equals(format)) return SERVER_EAN_13;
        if (CODE_39.equals(format)) return SERVER_CODE_39;
        if (CODE_128.equals(format)) return SERVER_CODE_128;
        if (ITF.equals(format)) return SERVER_ITF;
        if (DATAMATRIX.equals(format)) return SERVER_DATAMATRIX;
        if (PDF417.equals(format)) return SERVER_PDF417;
        if (QR_CODE.equals(format)) return SERVER_QR_CODE;
        else return null;
    }

    /**
     * Inverse of convertToServerFormat. It is case-sensitive, and null or unknown names give null.
     */
    public static String convertFromServerFormat(final String format) {
        if (SERVER_UPC_A.equals(format)) return UPC_A;
        if (SERVER_UPC_E.equals(format)) return UPC_E;
        if (SERVER_EAN_8.equals(format)) return EAN_8;
        if (SERVER_EAN_13.equals(format)) return EAN_13;
        if (SERVER_CODE_39.equals(format)) return CODE_39;
        if (SERVER_CODE_128.equals(format)) return CODE_128;
        if (SERVER_ITF.equals(format)) return ITF;
        if (SERVER_DATAMATRIX.equals(format)) return DATAMATRIX;
        if (SERVER_PDF417.equals(format)) return PDF417;
        if (SERVER_QR_CODE.equals(format)) return QR_CODE;
        else return null;
    }
}
