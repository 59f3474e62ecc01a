package com.itextpdf.text.pdf;

/*
 * Stand-in for com.itextpdf.text.pdf.PdfWriter of iText (AGPL, not to be used here): OpenPDF's
 * com.lowagie.text.pdf.PdfWriter (LGPL/MPL), whose getInstance gives the document the stream its
 * PDF is written to.
 */
public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {
}
