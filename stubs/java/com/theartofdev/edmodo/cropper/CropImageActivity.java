/*
 * Crops at once with no crop screen, unlike the library's activity, where the user moves a crop
 * window: a fixed aspect ratio always cuts the largest centred square, and the file uri comes back
 * as the intent's data rather than as a result extra.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity of Android-Image-Cropper (not
 * served by any registry here): no crop screen. It crops the image of its intent's data with the
 * options CropImage.ActivityBuilder put in the extras, writes it to the cache folder and returns
 * RESULT_OK with the file: uri as data, or RESULT_CANCELED when the image cannot be read or written.
 */
public class CropImageActivity extends Activity {

    static final String EXTRA_WIDTH = "crop_width";
    static final String EXTRA_HEIGHT = "crop_height";
    static final String EXTRA_QUALITY = "crop_quality";
    static final String EXTRA_SQUARE = "crop_square";
    static final String EXTRA_FORMAT = "crop_format";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                throw new IOException("not an image: " + intent.getData());
            }
            if (intent.getBooleanExtra(EXTRA_SQUARE, false)) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            int width = intent.getIntExtra(EXTRA_WIDTH, 0);
            int height = intent.getIntExtra(EXTRA_HEIGHT, 0);
            if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
                float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            Bitmap.CompressFormat format = (Bitmap.CompressFormat) intent.getSerializableExtra(EXTRA_FORMAT);
            if (format == null) {
                format = Bitmap.CompressFormat.JPEG;
            }
            File file = new File(getCacheDir(), "cropped." + (format == Bitmap.CompressFormat.JPEG ? "jpg" : format == Bitmap.CompressFormat.PNG ? "png" : "webp"));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(format, intent.getIntExtra(EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            Log.w("CropImageActivity", "crop failed", e);
        }
        finish();
    }
}
