/*
 * Draws a custom box: a background picture for the main product, with the chosen sub-products laid
 * out on top at fixed named slots (A to I). `addSubProduit` and `removeSubProduit` update the
 * `usedPositions` map, which links each slot letter to a product, and then call `refreshDisplay`,
 * which rebuilds every slot image from that map. Slot geometry is stored for a square of
 * `BASE_SIZE` and scaled to the content layout, which `construct` makes square once the view is
 * laid out. Each slot image is a crop of the product picture, optionally rotated, and it is cached
 * as a PNG in the app cache directory so later refreshes can decode it instead of downloading
 * again.
 */
package com.ixdavan.common.view.carte.custombox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@SuppressWarnings("SpellCheckingInspection")
public class SSCustomBoxView extends LinearLayout {

    /**
     * Receives taps on slot images; may stay null, in which case taps are ignored.
     */
    private OnCustomBoxViewListener onCustomBoxViewListener;

    private final Context context;
    private ImageView customBoxBackgroundImageView;
    private RelativeLayout customBoxContentLayout;

    private SSProduit produit;

    /**
     * Slot letter to product placed there. The same product may fill several slots, and drawing
     * order comes from Z values, not from map order.
     */
    private final HashMap<String, SSProduit> usedPositions = new HashMap<>();

    // BASE SIZE : 800
    // Positions and sizes below are expressed for a square container of BASE_SIZE and scaled to the real container width
    private static final int BASE_SIZE = 800;
    /**
     * X and Y are the centre of the slot in the `BASE_SIZE` square, since
     * `getLayoutParamsFromPosition` subtracts half the size. Z sets stacking, so C (9) is drawn
     * over every other slot.
     */
    private static final int POSITION_X_A = 248, POSITION_Y_A = 200, POSITION_Z_A = 1, POSITION_WIDTH_A = 276, POSITION_HEIGHT_A = 184;
    private static final int POSITION_X_B = 552, POSITION_Y_B = 200, POSITION_Z_B = 2, POSITION_WIDTH_B = 276, POSITION_HEIGHT_B = 184;
    private static final int POSITION_X_C = 400, POSITION_Y_C = 400, POSITION_Z_C = 9, POSITION_WIDTH_C = 184, POSITION_HEIGHT_C = 276;
    private static final int POSITION_X_D = 248, POSITION_Y_D = 600, POSITION_Z_D = 3, POSITION_WIDTH_D = 276, POSITION_HEIGHT_D = 184;
    private static final int POSITION_X_E = 552, POSITION_Y_E = 600, POSITION_Z_E = 4, POSITION_WIDTH_E = 276, POSITION_HEIGHT_E = 184;
    /**
     * F and G each have two image slots (suffix 1 and 2) that share one Z value; `refreshDisplay`
     * creates two images for them.
     */
    private static final int POSITION_X_F1 = 178, POSITION_Y_F1 = 400, POSITION_Z_F = 5, POSITION_WIDTH_F1 = 92, POSITION_HEIGHT_F1 = 276;
    private static final int POSITION_X_F2 = 622, POSITION_Y_F2 = POSITION_Y_F1, POSITION_WIDTH_F2 = 92, POSITION_HEIGHT_F2 = 276;
    private static final int POSITION_X_G1 = 400, POSITION_Y_G1 = 160, POSITION_Z_G = 8, POSITION_WIDTH_G1 = 92, POSITION_HEIGHT_G1 = 276;
    private static final int POSITION_X_G2 = POSITION_X_G1, POSITION_Y_G2 = 640, POSITION_WIDTH_G2 = 92, POSITION_HEIGHT_G2 = 276;
    private static final int POSITION_X_H = 268, POSITION_Y_H = 400, POSITION_Z_H = 7, POSITION_WIDTH_H = 184, POSITION_HEIGHT_H = 276;
    private static final int POSITION_X_I = 532, POSITION_Y_I = 400, POSITION_Z_I = 6, POSITION_WIDTH_I = 184, POSITION_HEIGHT_I = 276;

    public SSCustomBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSCustomBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    public SSCustomBoxView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public void setOnCustomBoxViewListener(OnCustomBoxViewListener onCustomBoxViewListener) {
        this.onCustomBoxViewListener = onCustomBoxViewListener;
    }

    /**
     * Inflates the layout into this view and keeps references to the background image and the
     * content layout. If no inflater is returned, both stay null.
     */
    private void construct() {
        // Inflate
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_custom_box, this, true);

        customBoxBackgroundImageView = view.findViewById(R.id.customBoxBackgroundImageView);
        customBoxContentLayout = view.findViewById(R.id.customBoxContentLayout);

        // Deferred with `post` so that `getWidth`/`getHeight` are measured. The content layout
        // becomes a centred square whose side is the smaller dimension, for example a 1000x600
        // view gives 600x600.
        customBoxContentLayout.post(() -> {
            int size = getWidth();
            if (getHeight() < getWidth()) size = getHeight();

            RelativeLayout.LayoutParams customBoxContentLayoutParams = new RelativeLayout.LayoutParams(size, size);
            customBoxContentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            customBoxContentLayout.setLayoutParams(customBoxContentLayoutParams);
        });
    }

    /**
     * Returns the first slot in the accompagnement's own order that holds no product, or "" when
     * every slot is taken, which `addSubProduit` treats as "do not add".
     */
    private String getNextPosition(SSAccompagnement accompagnement) {
        String nextPosition = "";

        for (String position : accompagnement.getPositions()) {
            if (usedPositions.get(position) == null) {
                nextPosition = position;
                break;
            }
        }

        return nextPosition;
    }

    /**
     * Frees one slot holding a product with the same id as `prod`. Products are compared by id,
     * not by reference.
     */
    private void removeProduct(SSProduit prod, SSAccompagnement accompagnement) {
        // Scanned from the end, so when the product fills several slots the last one in list order
        // is freed first, mirroring the forward fill of `getNextPosition`.
        for (int i = accompagnement.getPositions().size() - 1; i >= 0; i--) {
            String position = accompagnement.getPositions().get(i);
            SSProduit product = usedPositions.get(position);
            if (product != null && product.getIdProduit() == prod.getIdProduit()) {
                usedPositions.remove(position);
                // Stops after one removal, so each call takes away a single copy of the product.
                break;
            }
        }
    }

    /**
     * Converts a slot letter to pixel layout params inside the square content layout. For F and G,
     * `imageViewIndex` 0 picks the first image slot and any other value picks the second.
     */
    private RelativeLayout.LayoutParams getLayoutParamsFromPosition(String position, int imageViewIndex) {
        int x = 0, y = 0, width = 0, height = 0;

        if (position.contentEquals("A")) {
            x = POSITION_X_A;
            y = POSITION_Y_A;
            width = POSITION_WIDTH_A;
            height = POSITION_HEIGHT_A;
        } else if (position.contentEquals("B")) {
            x = POSITION_X_B;
            y = POSITION_Y_B;
            width = POSITION_WIDTH_B;
            height = POSITION_HEIGHT_B;
        } else if (position.contentEquals("C")) {
            x = POSITION_X_C;
            y = POSITION_Y_C;
            width = POSITION_WIDTH_C;
            height = POSITION_HEIGHT_C;
        } else if (position.contentEquals("D")) {
            x = POSITION_X_D;
            y = POSITION_Y_D;
            width = POSITION_WIDTH_D;
            height = POSITION_HEIGHT_D;
        } else if (position.contentEquals("E")) {
            x = POSITION_X_E;
            y = POSITION_Y_E;
            width = POSITION_WIDTH_E;
            height = POSITION_HEIGHT_E;
        } else if (position.contentEquals("F")) {
            if (imageViewIndex == 0) {
                x = POSITION_X_F1;
                y = POSITION_Y_F1;
                width = POSITION_WIDTH_F1;
                height = POSITION_HEIGHT_F1;
            } else {
                x = POSITION_X_F2;
                y = POSITION_Y_F2;
                width = POSITION_WIDTH_F2;
                height = POSITION_HEIGHT_F2;
            }
        } else if (position.contentEquals("G")) {
            if (imageViewIndex == 0) {
                x = POSITION_X_G1;
                y = POSITION_Y_G1;
                width = POSITION_WIDTH_G1;
                height = POSITION_HEIGHT_G1;
            } else {
                x = POSITION_X_G2;
                y = POSITION_Y_G2;
                width = POSITION_WIDTH_G2;
                height = POSITION_HEIGHT_G2;
            }
        } else if (position.contentEquals("H")) {
            x = POSITION_X_H;
            y = POSITION_Y_H;
            width = POSITION_WIDTH_H;
            height = POSITION_HEIGHT_H;
        } else if (position.contentEquals("I")) {
            x = POSITION_X_I;
            y = POSITION_Y_I;
            width = POSITION_WIDTH_I;
            height = POSITION_HEIGHT_I;
        } else {
            // An unknown letter falls back to the geometry of slot A.
            x = POSITION_X_A;
            y = POSITION_Y_A;
            width = POSITION_WIDTH_A;
            height = POSITION_HEIGHT_A;
        }

        // Scales by the content layout's current width; before it has been laid out this is 0 and
        // every size and margin comes out 0.
        int sizeContainer = customBoxContentLayout.getWidth();
        int realWidth = width * sizeContainer / BASE_SIZE;
        int realHeight = height * sizeContainer / BASE_SIZE;
        // Turns the centre into a top-left margin. Example, container 400: slot A width
        // 276*400/800=138, height 92, x 248*400/800-69=55, y 100-46=54.
        int realX = x * sizeContainer / BASE_SIZE - (realWidth / 2);
        int realY = y * sizeContainer / BASE_SIZE - (realHeight / 2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(realWidth, realHeight);
        layoutParams.setMargins(realX, realY, 0, 0);

        return layoutParams;
    }

    /**
     * Gives the elevation used as drawing order; unknown letters get A's value.
     */
    private float getZIndexFromPosition(String position) {
        int z = 0;

        if (position.contentEquals("A")) z = POSITION_Z_A;
        else if (position.contentEquals("B")) z = POSITION_Z_B;
        else if (position.contentEquals("C")) z = POSITION_Z_C;
        else if (position.contentEquals("D")) z = POSITION_Z_D;
        else if (position.contentEquals("E")) z = POSITION_Z_E;
        else if (position.contentEquals("F")) z = POSITION_Z_F;
        else if (position.contentEquals("G")) z = POSITION_Z_G;
        else if (position.contentEquals("H")) z = POSITION_Z_H;
        else if (position.contentEquals("I")) z = POSITION_Z_I;
        else z = POSITION_Z_A;

        return (float) z;
    }

    //
    // Public
    //

    public void loadProduit(SSProduit produit) {
        // A null product leaves the current product and background unchanged.
        if (produit == null) return;
        this.produit = produit;

        // Only sets the background picture; slot images are not redrawn here.
        String pictureUrlString = this.produit.pictureURL(context, SSPictureType.produitFiche, this.produit.getCustomPicture());
        if (pictureUrlString != null && pictureUrlString.length() > 0) {
            // Glide loads the picture asynchronously and scales it with `fitCenter` into the
            // background view.
            Glide.with(context).load(pictureUrlString).fitCenter().into(customBoxBackgroundImageView);
        } else {
            customBoxBackgroundImageView.setImageDrawable(null);
        }
    }

    /**
     * Removes all slot images and recreates one image per used slot, or two for F and G. Does
     * nothing until `loadProduit` has set a product, so slots added earlier only appear at the
     * next add, remove or clear.
     */
    public void refreshDisplay() {
        if (produit == null) return;
        customBoxContentLayout.removeAllViews();
        // HashMap iteration order is unspecified, so the Z set on each image decides overlap, not
        // the order of `addView`.
        for (String position : usedPositions.keySet()) {
            SSProduit prod = usedPositions.get(position);
            if (prod == null) continue;

            int nbImageViews = 1;
            if (position.contentEquals("F") || position.contentEquals("G")) nbImageViews = 2;

            for (int i = 0; i < nbImageViews; i++) {
                ImageView produitImageView = new ImageView(context);
                produitImageView.setLayoutParams(getLayoutParamsFromPosition(position, i));
                // The tag carries the product so the shared click handler can tell which product
                // was tapped.
                produitImageView.setTag(prod);
                produitImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                produitImageView.setZ(getZIndexFromPosition(position));
                produitImageView.setOnClickListener(view -> {
                    SSProduit produit1 = (SSProduit) view.getTag();
                    if (produit1 != null && onCustomBoxViewListener != null) {
                        onCustomBoxViewListener.productSelected(SSCustomBoxView.this, produit1);
                    }
                });

                // Cropped image management...
                // 1. create file in cache and bitmap associated...
                String croppedFileNameBeginning = "product_image_crossselling_cropped_";
                // The cache name records the crop (left third for F/G, otherwise the right part)
                // and whether the image is rotated, so slots with different crops of the same
                // product use different files.
                if (position.contentEquals("F") || position.contentEquals("G"))
                    croppedFileNameBeginning += "left_";
                else
                    croppedFileNameBeginning += "right_";
                if (position.contentEquals("A") || position.contentEquals("B") || position.contentEquals("D") || position.contentEquals("E")) {
                    croppedFileNameBeginning += "rotated_";
                }
                String croppedImageName = croppedFileNameBeginning + prod.getIdProduit() + ".png";
                // The file is keyed only by crop type and product id, so both images of an F or G
                // slot, and every slot of the same kind, share one cached file.
                final File croppedImageFile = new File(context.getCacheDir(), croppedImageName);          // Create croppedImageFile
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the cached crop if one exists; `decodeFile` returns null when the file
                // is missing or unreadable, which leads to the download branch.
                Bitmap croppedImageBitmap = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath(), options);      // decode it in bitmap
                if (croppedImageBitmap != null) {
                    produitImageView.setImageBitmap(croppedImageBitmap);
                } else {
                    String pictureUrlString = prod.pictureURL(context, SSPictureType.produitFiche, prod.getCustomPicture());
                    // Asynchronous: the image is added to the layout empty and filled once Glide
                    // delivers the picture.
                    Glide.with(context).load(pictureUrlString).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Only bitmap drawables can be cropped; any other drawable type leaves
                            // the image empty.
                            if (resource instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) resource;
                                Bitmap originalBitmap = bitmapDrawable.getBitmap();
                                if (originalBitmap != null) {
                                    int x = 0, y = 0, width = 0, height = 0;
                                    boolean mustRotate = false;
                                    // F and G keep the left third at full height. Example, a
                                    // 900px-wide picture gives x=0, width=300.
                                    if (position.contentEquals("F") || position.contentEquals("G")) {
                                        x = 0;
                                        y = 0;
                                        width = originalBitmap.getWidth() / 3;
                                        height = originalBitmap.getHeight();
                                    } else {
                                        // Other slots keep the remaining right part. For a
                                        // 900px-wide picture, x=300 and width=900-300=600.
                                        x = originalBitmap.getWidth() / 3;
                                        y = 0;
                                        width = originalBitmap.getWidth() - (originalBitmap.getWidth() / 3);
                                        height = originalBitmap.getHeight();
                                    }
                                    // A, B, D and E are landscape slots, so their crop is turned
                                    // 90 degrees to fit them.
                                    if (position.contentEquals("A") || position.contentEquals("B") || position.contentEquals("D") || position.contentEquals("E")) {
                                        mustRotate = true;
                                    }
                                    Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, x, y, width, height);
                                    if (mustRotate == true){
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(90);
                                        // Rotation swaps width and height, for example 600x400
                                        // becomes 400x600.
                                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0,croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
                                    }
                                    if (croppedBitmap != null) {
                                        // 4. save cropped image into croppedImageFile
                                        try (FileOutputStream out = new FileOutputStream(croppedImageFile)) { // Open croppedImageFile
                                            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // And save cropped image into croppedImageFile
                                        } catch (Exception e) {
                                            SSUtils.log("BaseActivity", "Error BackgroundUpdateTask : " + e.getMessage());
                                        }
                                    }
                                    produitImageView.setImageBitmap(croppedBitmap);
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // When Glide clears the request, the placeholder replaces the cropped
                            // bitmap so the view stops using a bitmap Glide may reuse.
                            produitImageView.setImageDrawable(placeholder);
                        }
                    });
                }

                // The image is added at once with the cached bitmap, or empty while a download is
                // pending.
                customBoxContentLayout.addView(produitImageView);
            }
        }
    }

    /**
     * Frees one slot of the product and redraws; a null product is ignored.
     */
    public void removeSubProduit(SSProduit produit, SSAccompagnement accompagnement) {
        if (produit == null) return;
        removeProduct(produit, accompagnement);
        refreshDisplay();
    }

    /**
     * Puts the product in the next free slot of the accompagnement and redraws. When every slot is
     * full, nothing changes.
     */
    public void addSubProduit(SSProduit produit, SSAccompagnement accompagnement) {
        if (produit == null) return;

        String position = getNextPosition(accompagnement);
        if (position.length() > 0) {
            usedPositions.put(position, produit);
            refreshDisplay();
        }
    }

    /**
     * Frees every slot and redraws, leaving only the background.
     */
    public void clear() {
        usedPositions.clear();
        refreshDisplay();
    }

    //
    // Interface
    //

    public interface OnCustomBoxViewListener {
        /**
         * Called with this view and the product whose slot image was tapped.
         */
        void productSelected(SSCustomBoxView customBoxView, SSProduit produit);
    }

}
