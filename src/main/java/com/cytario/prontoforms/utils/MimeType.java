/*
 * Holds the MIME type string constant for PDF content.
 */
package com.cytario.prontoforms.utils;

public class MimeType {
    public static final String PDF = "application/pdf";
}
