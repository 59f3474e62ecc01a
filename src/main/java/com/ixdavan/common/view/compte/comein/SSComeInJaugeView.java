/*
 * Draws a progress gauge of up to four level steps toward a higher status. Each step gets a
 * vertical bar and a numeric label at a fixed horizontal offset, and a tinted fill image is
 * clipped so it ends at the current level's bar. The constructor inflates the layout and fills the
 * offset table once. loadWithParams clears and rebuilds both containers on each call, with bars
 * and labels in the content layout and the fill image in the fill layout, whose parent shape holds
 * the clip path.
 */
package com.ixdavan.common.view.compte.comein;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.manager.ClipPathManager;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldTextView;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SSComeInJaugeView extends LinearLayout {

    private final Context context;

    private RelativeLayout comeInJaugeContentLayout;
    private ShapeOfView comeInJaugeFillContentShape;
    private RelativeLayout comeInJaugeFillContentLayout;

    /**
     * Horizontal offsets in dp, indexed by a step's rank in the sorted level list; it has four
     * entries, so at most four steps can be drawn.
     */
    private final List<Integer> positions = new ArrayList<>();

    public SSComeInJaugeView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSComeInJaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSComeInJaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue qui permet de definir la jauge de progression vers un statut superieur
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated and the three view fields stay null, so
        // loadWithParams cannot be used on such an instance.
        if(mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_comein_jauge, this, true);

        comeInJaugeContentLayout = view.findViewById(R.id.comeInJaugeContentLayout);
        comeInJaugeFillContentShape = view.findViewById(R.id.comeInJaugeFillContentShape);
        comeInJaugeFillContentLayout = view.findViewById(R.id.comeInJaugeFillContentLayout);

        positions.add(32);
        positions.add(115);
        positions.add(195);
        positions.add(247);
    }

    /**
     * Genere une jauge de progression vers un statut superieur
     * @param levels niveaux possibles
     * @param currentLevel niveau courant
     * @param colorResource couleur a utiliser pour la jauge de progression vers le statut superieur
     */
    public void loadWithParams(List<Integer> levels, int currentLevel, int colorResource) {
        // The current level is added only when it is missing, so it always gets a step, and
        // sorting happens only in that case: levels [10, 20, 40] with current 30 become [10, 20,
        // 30, 40], but a list that already holds the current level must already be ascending.
        List<Integer> tmpPositions = new ArrayList<>(levels);
        if(!tmpPositions.contains(currentLevel)) {
            tmpPositions.add(currentLevel);
            Collections.sort(tmpPositions);
        }
        // Clearing both containers lets repeated calls replace earlier steps and fill instead of
        // stacking them.
        comeInJaugeContentLayout.removeAllViews();
        comeInJaugeFillContentLayout.removeAllViews();
        for(int i = 0; i < tmpPositions.size(); i ++) {
            // Step i sits at positions[i], so the list built above must have at most four entries.
            final int position = positions.get(i);
            // The integer math lowers the bar top as the offset grows: 32 gives 7, 115 gives 5,
            // 195 gives 3 and 247 gives 2. Bars of height 40 - topMargin are therefore 33, 35, 37
            // and 38 dp tall, and all of them end at 40 dp.
            int topMargin = 7 - 7 * position / 305;
            final int level = tmpPositions.get(i);
            View barreView = new View(context);
            RelativeLayout.LayoutParams barreViewLayoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(context, 1), SSUtils.getValueInDP(context, 40 - topMargin));
            barreViewLayoutParams.setMargins(SSUtils.getValueInDP(context, position), SSUtils.getValueInDP(context, topMargin), 0, 0);
            barreView.setLayoutParams(barreViewLayoutParams);
            comeInJaugeContentLayout.addView(barreView);

            final SSHelveticaNeueBoldTextView stepTextView = new SSHelveticaNeueBoldTextView(context);
            stepTextView.setPadding(SSUtils.getValueInDP(context, 6), 0, SSUtils.getValueInDP(context, 6), 0);
            stepTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            stepTextView.setGravity(Gravity.CENTER);
            stepTextView.setText(String.valueOf(level));
            // The label width is known only after layout, so the margin is set in a posted
            // runnable: the offset minus half the width centres the label under its bar, 44 dp
            // from the top, below the bars.
            stepTextView.post(() -> {
                RelativeLayout.LayoutParams stepTextViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(context, 18));
                stepTextViewLayoutParams.setMargins(SSUtils.getValueInDP(context, position) - stepTextView.getWidth() / 2, SSUtils.getValueInDP(context, 44), 0, 0);
                stepTextView.setLayoutParams(stepTextViewLayoutParams);
            });
            comeInJaugeContentLayout.addView(stepTextView);

            // colorResource is a color resource id, used both as a background resource and through
            // ContextCompat.getColor; levels above the current one stay quarter gray.
            if(level < currentLevel) {
                barreView.setBackgroundResource(colorResource);
                stepTextView.setTextColor(ContextCompat.getColor(context, colorResource));
            } else if(level == currentLevel) {
                barreView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_garnet));
                GradientDrawable stepTextViewBackgroundDrawable = new GradientDrawable();
                stepTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_garnet));
                stepTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 2));
                stepTextView.setBackgroundDrawable(stepTextViewBackgroundDrawable);
                stepTextView.setTextColor(Color.WHITE);

                // The clip keeps the rectangle from the left edge to the current step's offset
                // over the full height, and the last segment runs back along the top edge, adding
                // no area. With the current level at the second step, the fill shows from 0 to 115
                // dp.
                comeInJaugeFillContentShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
                    @Override
                    public Path createClipPath(int width, int height) {
                        Path path = new Path();
                        path.moveTo(0, 0);
                        path.lineTo(0, height);
                        path.lineTo(SSUtils.getValueInDP(context, position), height);
                        path.lineTo(SSUtils.getValueInDP(context, position), 0);
                        path.lineTo(width, 0);
                        path.close();
                        return path;
                    }

                    @Override
                    public boolean requiresBitmap() {
                        return false;
                    }
                });
                // The image spans the full width, tinted with the gauge color, and only its left
                // part shows through the clip above.
                ImageView imageView = new ImageView(context);
                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 18));
                imageView.setLayoutParams(imageViewLayoutParams);
                imageView.setImageResource(R.drawable.ss_comein_jauge);
                imageView.setColorFilter(ContextCompat.getColor(context, colorResource));
                comeInJaugeFillContentLayout.addView(imageView);
            } else {
                barreView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_quarter_gray));
                stepTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_quarter_gray));
            }
        }
    }

}
