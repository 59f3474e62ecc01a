package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImage of Android-Image-Cropper (not served by
 * any registry here). activity().start picks an image with the system picker (result under
 * PICK_IMAGE_CHOOSER_REQUEST_CODE); activity(uri).start has CropImageActivity crop it without any
 * crop screen (centred square when the aspect ratio is fixed, scaled down into the requested size)
 * and save it in the cache folder, result under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
 */
public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The image picked, from the result of the PICK_IMAGE_CHOOSER_REQUEST_CODE request.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /**
     * The result of the CROP_IMAGE_ACTIVITY_REQUEST_CODE request, null without data.
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? new ActivityResult(data.getData()) : null;
    }

    public static final class ActivityBuilder {
        private final Intent intent;
        private final Uri uri;

        private ActivityBuilder(Uri uri) {
            this.uri = uri;
            intent = new Intent().setData(uri);
        }

        /**
         * Guidelines belong to the crop screen, which this stand-in does not have.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * The crop screen's menu is not there either.
         */
        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        /**
         * RECTANGLE, the only shape, keeps the whole square.
         */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            intent.putExtra(CropImageActivity.EXTRA_WIDTH, width).putExtra(CropImageActivity.EXTRA_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            intent.putExtra(CropImageActivity.EXTRA_QUALITY, quality);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            intent.putExtra(CropImageActivity.EXTRA_SQUARE, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra(CropImageActivity.EXTRA_FORMAT, format);
            return this;
        }

        public void start(Activity activity) {
            if (uri == null) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(pick, PICK_IMAGE_CHOOSER_REQUEST_CODE);
            } else {
                activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /**
         * A file: uri of the cropped image.
         */
        public Uri getUri() {
            return uri;
        }
    }
}
