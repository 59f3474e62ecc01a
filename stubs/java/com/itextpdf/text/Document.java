package com.itextpdf.text;

/*
 * Stand-in for com.itextpdf.text.Document of iText (AGPL, not to be used here): OpenPDF's
 * com.lowagie.text.Document (LGPL/MPL), a descendant of iText with the same members. open(),
 * add() and close() write the PDF to the stream given to PdfWriter.getInstance.
 */
public class Document extends com.lowagie.text.Document {
}
