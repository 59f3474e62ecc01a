package com.itextpdf.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/*
 * Stand-in for com.itextpdf.text.Image of iText (AGPL, not to be used here): a picture for
 * Document.add, one pixel to one point until scaled, placed by its lower left corner in PDF
 * coordinates (origin at the bottom left of the page).
 */
public class Image {

    final Bitmap bitmap;
    private float scaledWidth;
    private float scaledHeight;
    float absoluteX;
    float absoluteY;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        scaledWidth = bitmap.getWidth();
        scaledHeight = bitmap.getHeight();
    }

    /**
     * bytes is an encoded picture (JPEG, PNG...).
     */
    public static Image getInstance(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not a picture");
        }
        return new Image(bitmap);
    }

    /**
     * Scales the picture, keeping its proportions, to the largest size that fits in pageSize.
     */
    public void scaleToFit(PageSize pageSize) {
        float scale = Math.min(pageSize.getWidth() / bitmap.getWidth(), pageSize.getHeight() / bitmap.getHeight());
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
    }

    public float getScaledWidth() {
        return scaledWidth;
    }

    public float getScaledHeight() {
        return scaledHeight;
    }

    public void setAbsolutePosition(float absoluteX, float absoluteY) {
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
    }
}
