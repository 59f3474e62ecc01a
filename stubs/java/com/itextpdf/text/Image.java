package com.itextpdf.text;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Rectangle;

import java.io.IOException;

/*
 * Stand-in for com.itextpdf.text.Image of iText (AGPL, not to be used here): OpenPDF's
 * com.lowagie.text.Image (LGPL/MPL), a picture for Document.add placed by its lower left corner
 * in PDF coordinates (origin at the bottom left of the page).
 */
public class Image extends com.lowagie.text.Image {

    private Image(com.lowagie.text.Image image) {
        super(image);
    }

    /**
     * bytes is an encoded picture (JPEG, PNG...).
     */
    public static Image getInstance(byte[] bytes) throws BadElementException, IOException {
        return new Image(com.lowagie.text.Image.getInstance(bytes));
    }

    /**
     * iText's scaleToFit(Rectangle), which OpenPDF takes as a width and a height.
     */
    public void scaleToFit(Rectangle rectangle) {
        scaleToFit(rectangle.getWidth(), rectangle.getHeight());
    }
}
