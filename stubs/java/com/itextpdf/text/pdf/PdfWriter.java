package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

/*
 * Stand-in for com.itextpdf.text.pdf.PdfWriter of iText (AGPL, not to be used here): gives the
 * document the stream its PDF is written to when it is closed.
 */
public class PdfWriter {

    private PdfWriter() {
    }

    public static PdfWriter getInstance(Document document, OutputStream outputStream) {
        document.setOutputStream(outputStream);
        return new PdfWriter();
    }
}
