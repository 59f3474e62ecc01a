package com.itextpdf.text;

/*
 * Stand-in for com.itextpdf.text.PageSize of iText (AGPL, not to be used here): page sizes in PDF
 * points (1/72 inch).
 */
public final class PageSize {

    public static final PageSize A4 = new PageSize(595, 842);

    private final float width;
    private final float height;

    private PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
