/*
 * Renders one page of the onboarding pager. newInstance copies one tutorial's caption, description
 * and picture URL, plus the list size and page index, into the fragment arguments. onCreateView
 * reads them back to fill the texts, the image and the page indicator. Only page 0 wraps the Glide
 * load with the activity loader, and other pages load straight into the ImageView. The layout is
 * inflated in onCreateView itself, getViewLayout returns 0 and construct is empty.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.view.SSPagerControlView;

import java.util.List;

public class SSTutorielFragment extends SSFragmentParent {

    /**
     * Argument keys written by newInstance and read by onCreateView; changing a key on one side
     * only makes the read fall back to its default.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_SIZE = "size";
    private static final String KEY_URLPICTURE = "url_picture";
    private static final String KEY_LEGENDE = "legende";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * LinearLayout pour le bouton ignorer
     */
    private LinearLayout ignorerLinearlayout;

    /**
     * Position du tutoriel dans le viewpager
     */
    private Integer position;

    /**
     * Nombre de tutoriels
     */
    private Integer size;

    /**
     * Chemin de l'image a charger
     */
    private String imageUrl;

    private TextView legendeTextView;

    private TextView descriptionTextView;

    /**
     * ImageView du tutoriel
     */
    private ImageView tutorielImageView;

    /**
     * Indicateur de page
     */
    private SSPagerControlView tutorielsPagerControl;

    /**
     * Description du tutoriel courant
     */
    private String description;

    /**
     * Legende du tutoriale courant
     */
    private String legende;

    /**
     * Liste des splashscreen
     */
    private List<SSSplashscreen> splashscreens;

    /**
     * Liste des tutoriels
     */
    private List<SSTutoriel> tutoriels;

    /**
     * Fragment de la page promotionel
     */
    private SSSplashscreensFragment fragmentSplashscreens;

    /**
     * position must be a valid index into tutoriels, otherwise List.get throws. Only the extracted
     * values go into the Bundle, not the list itself.
     */
    public static SSTutorielFragment newInstance(Context context, int position, List<SSTutoriel> tutoriels) {
        SSTutorielFragment fragment = new SSTutorielFragment();

        Bundle args = new Bundle();

        args.putString(KEY_LEGENDE, tutoriels.get(position).getLegende());
        args.putString(KEY_DESCRIPTION, tutoriels.get(position).getDescription());
        args.putString(KEY_URLPICTURE, tutoriels.get(position).getPictureUrl(context, SSPictureType.tutoriel));
        // The total count is stored on every page so each page can draw the whole indicator; for
        // example, 4 tutorials at position 2 give an indicator of 4 items with index 2 selected.
        args.putInt(KEY_SIZE, tutoriels.size());
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tutoriel, container, false);

        this.ignorerLinearlayout = (LinearLayout) view.findViewById(R.id.tutorielsIgnorerButton);

        this.legendeTextView = (TextView) view.findViewById(R.id.legendeLabel);
        this.descriptionTextView = (TextView) view.findViewById(R.id.descriptionLabel);
        this.tutorielImageView = (ImageView) view.findViewById(R.id.tutorielImageView);
        this.tutorielsPagerControl = (SSPagerControlView) view.findViewById(R.id.tutorielsPagerControl);

        // When a key is absent, the texts and URL fall back to empty strings and size and position
        // to -1, and those values reach the indicator unchanged.
        legende = getArguments().getString(KEY_LEGENDE, "");
        description = getArguments().getString(KEY_DESCRIPTION, "");
        imageUrl = getArguments().getString(KEY_URLPICTURE, "");
        size = getArguments().getInt(KEY_SIZE, -1);
        position = getArguments().getInt(KEY_POSITION, -1);
        // A null or empty URL clears the image view instead of starting a Glide request.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Only the first page raises the activity loader. Both callbacks lower it, so it
            // clears whether the image loads or fails.
            if (position == 0) {
                activity.showLoader(true);

                Glide.with(this.activity)
                        .load(imageUrl)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                activity.showLoader(false);
                                tutorielImageView.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                activity.showLoader(false);
                            }

                        });
            } else {
                // Glide's into(ImageView) sets the drawable itself, so the loader is not involved
                // here.
                Glide.with(activity).load(imageUrl).into(tutorielImageView);
            }
        } else {
            tutorielImageView.setImageDrawable(null);
        }

        legendeTextView.setTextColor(activity.getResources().getColor(R.color.ss_color_light));
        legendeTextView.setText(legende);

        descriptionTextView.setText(description);

        // Count and selected index have to be set before create() builds the indicator from them.
        tutorielsPagerControl.setNbItem(size);
        tutorielsPagerControl.setSelected(position);
        tutorielsPagerControl.create();

        return view;
    }

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        // 0 because this fragment inflates R.layout.fragment_tutoriel itself in onCreateView.
        return 0;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
    }
}
