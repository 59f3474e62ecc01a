package com.itextpdf.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Stand-in for com.itextpdf.text.Document of iText (AGPL, not to be used here), written over
 * android.graphics.pdf.PdfDocument: one A4 page on which the added pictures are drawn at their
 * absolute positions. close() writes the PDF to the stream given to PdfWriter.getInstance.
 */
public class Document {

    private final PageSize pageSize = PageSize.A4;
    private OutputStream outputStream;
    private PdfDocument pdfDocument;
    private PdfDocument.Page page;

    /**
     * Margins only matter to flowing content; pictures here are placed at absolute positions.
     */
    public void setMargins(float marginLeft, float marginRight, float marginTop, float marginBottom) {
    }

    /**
     * Called by PdfWriter.getInstance.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void open() {
        pdfDocument = new PdfDocument();
        page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder((int) pageSize.getWidth(), (int) pageSize.getHeight(), 1).create());
    }

    public void add(Image image) {
        Canvas canvas = page.getCanvas();
        // The canvas has its origin at the top left, PDF positions at the bottom left.
        float top = pageSize.getHeight() - image.absoluteY - image.getScaledHeight();
        canvas.drawBitmap(image.bitmap, null,
                new RectF(image.absoluteX, top, image.absoluteX + image.getScaledWidth(), top + image.getScaledHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void close() throws IOException {
        pdfDocument.finishPage(page);
        try {
            pdfDocument.writeTo(outputStream);
        } finally {
            pdfDocument.close();
            outputStream.close();
        }
    }
}
