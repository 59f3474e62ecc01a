package com.itextpdf.text;

/*
 * Stand-in for com.itextpdf.text.PageSize of iText (AGPL, not to be used here): OpenPDF's
 * com.lowagie.text.PageSize (LGPL/MPL), page sizes in PDF points (1/72 inch).
 */
public class PageSize extends com.lowagie.text.PageSize {
}
