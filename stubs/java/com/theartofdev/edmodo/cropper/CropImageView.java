package com.theartofdev.edmodo.cropper;

/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView of Android-Image-Cropper (not served
 * by any registry here): only the option enums that CropImage.ActivityBuilder takes; there is no
 * crop view.
 */
public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }

    public enum CropShape {
        RECTANGLE
    }

    /**
     * RESIZE_INSIDE scales an image larger than the requested size down until it fits inside.
     */
    public enum RequestSizeOptions {
        RESIZE_INSIDE
    }
}
