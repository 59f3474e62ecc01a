package com.zentatix.lib.privacy;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.ScrollViewListener;
import com.zentatix.lib.privacy.models.TCScrollView;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.privacy.Customisation;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.Texts;

import java.util.Arrays;
import java.util.List;

/**
 * Home screen of the privacy center. It lists the IAB sections and the general text, and keeps
 * Accept all and Refuse all disabled until the user scrolls to the end or the content already
 * fits. It must be hosted by TCPrivacyCenter, since the activity is cast to it throughout.
 */
public class TCPopUpFragment extends Fragment {
    private LinearLayout mMainContainer;
    private TCScrollView purposes_scroll_view;
    private Button acceptAllButton;
    private Button refuseAllButton;
    private Button configureButton;
    private TextView titleTv;


    private TCPrivacy mTCPrivacy;
    private TCPrivacyUIManager mUIManager;
    private Customisation customisation;
    /**
     * This flag is only ever set to true, never back to false. Once the end has been reached, the
     * buttons keep their active background.
     */
    private boolean bottomReached = false;

    public TCPopUpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_pc_home_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTCPrivacy = TCPrivacy.getInstance();
        // This cast throws ClassCastException if the host activity is anything other than
        // TCPrivacyCenter.
        mUIManager = ((TCPrivacyCenter) getActivity()).getUiManager();
        mUIManager.mHomeFragment = this;
        mMainContainer = getView().findViewById(R.id.tc_categories_container);
        // Views must be built before listeners are set. The button fields are only assigned in
        // bindButtonsOrder, and isLayoutFullyDisplayed reads the last child added to the
        // container.
        constructViews();
        setViewsListeners();
    }

    /**
     * Enabling also marks the end as reached. Disabling leaves bottomReached untouched, so the
     * background follows bottomReached rather than the enabled state.
     */
    public void setButtonsState(boolean isActivated) {
        if (isActivated) {
            if (acceptAllButton != null) {
                acceptAllButton.setEnabled(true);
            }
            if (refuseAllButton != null) {
                refuseAllButton.setEnabled(true);
            }
            bottomReached = true;
        } else {
            if (acceptAllButton != null) {
                acceptAllButton.setEnabled(false);
            }
            if (refuseAllButton != null) {
                refuseAllButton.setEnabled(false);
            }
        }
        bindButtonsBg();
    }


    private void constructViews() {
        // This runs first because it assigns the three button fields that the text and colour
        // steps below use.
        bindButtonsOrder();
        purposes_scroll_view = getView().findViewById(R.id.purposes_scroll_view);
        PrivacyJson privacyJson = mUIManager.getPrivacyJson();
        customisation = privacyJson.getCustomisation();
        Texts texts = privacyJson.getTexts();
        // The IAB sections and the general text are added only when IAB is enabled.
        if (mTCPrivacy.enableIAB) {
            constructIabViews(texts);
        }

        if (acceptAllButton != null) {
            acceptAllButton.setText(texts.getGeneric().getAcceptAllButton());
        }
        if (refuseAllButton != null) {
            refuseAllButton.setText(texts.getGeneric().getRefuseAllButton());
        }
        if (configureButton != null) {
            configureButton.setText(texts.getGeneric().getDetailButton());
        }
        // The title is assigned before bindCustomisation, which colours it.
        titleTv = getView().findViewById(R.id.title_tv);
        titleTv.setText(texts.getPopup().getTitle());
        bindCustomisation();
    }

    /**
     * Maps "AcceptAll", "RefuseAll" and "Detail" to the left, center and right buttons by their
     * index in the firstLayerButton list. Matches are exact and case-sensitive. For ["RefuseAll",
     * "Detail", "AcceptAll"], refuse goes left, configure center and accept right.
     */
    private void bindButtonsOrder() {
        Button leftButton = getView().findViewById(R.id.tc_left_button);
        Button centerButton = getView().findViewById(R.id.tc_center_button);
        Button rightButton = getView().findViewById(R.id.tc_right_button);
        // Without a configured order, the default is configure left, accept all center and refuse
        // all right.
        if (mUIManager.getPrivacyJson().getComponents() == null ||
                mUIManager.getPrivacyJson().getComponents().getFirstLayerButton() == null) {
            configureButton = leftButton;
            configureButton.setVisibility(View.VISIBLE);
            acceptAllButton = centerButton;
            acceptAllButton.setVisibility(View.VISIBLE);
            refuseAllButton = rightButton;
            refuseAllButton.setVisibility(View.VISIBLE);
            return;
        }
        List<String> buttonsOrder = mUIManager.getPrivacyJson().getComponents().getFirstLayerButton();

        List<Button> buttonsViews = Arrays.asList(leftButton, centerButton, rightButton);
        int acceptAllIndex = buttonsOrder.indexOf("AcceptAll");
        int refuseAllIndex = buttonsOrder.indexOf("RefuseAll");
        int detailsIndex = buttonsOrder.indexOf("Detail");

        // A list without "Detail" falls back to the same default layout and ignores where the
        // other two entries stand.
        if (detailsIndex <= -1) {
            configureButton = leftButton;
            configureButton.setVisibility(View.VISIBLE);
            acceptAllButton = centerButton;
            acceptAllButton.setVisibility(View.VISIBLE);
            refuseAllButton = rightButton;
            refuseAllButton.setVisibility(View.VISIBLE);
        } else {
            // An entry at position 3 or later throws IndexOutOfBoundsException, since only three
            // buttons exist.
            configureButton = buttonsViews.get(detailsIndex);
            configureButton.setVisibility(View.VISIBLE);
            // A button not named in the list keeps its layout visibility and its field is not
            // assigned here. Every later use is therefore null-checked.
            if (acceptAllIndex > -1) {
                acceptAllButton = buttonsViews.get(acceptAllIndex);
                acceptAllButton.setVisibility(View.VISIBLE);
            }
            if (refuseAllIndex > -1) {
                refuseAllButton = buttonsViews.get(refuseAllIndex);
                refuseAllButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The order of the add calls is the on-screen order: purposes, special purposes, features,
     * special features, then the general content text last.
     */
    private void constructIabViews(Texts texts) {
        List<IABPurpose> iabPurposes = mUIManager.getPurposesIAB();
        List<IABSpecialPurpose> iabSpecialPurposes = mUIManager.getSpecialPurposesIAB();
        List<IABFeature> iabFeatures = mUIManager.getFeaturesIAB();
        List<IABSpecialFeature> iabSpecialFeatures = mUIManager.getSpecialFeaturesIAB();
        String partnersLinkText = texts.getGeneric().getPartnersLinkText();
        String purposesTitle = texts.getPopup().getPurposeTitle();
        String specialPurposeTitle = texts.getPopup().getSpecialPurposeTitle();
        String featureTitle = texts.getPopup().getFeatureTitle();
        String specialFeatureTitle = texts.getPopup().getSpecialFeatureTitle();

        // One span is shared by every section, so tapping the partners link in any of them opens
        // the vendors screen.
        android.text.style.ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                popManageVendorsFragment();
            }
        };
        addPurposesView(iabPurposes, purposesTitle, partnersLinkText, clickableSpan);
        addSpecialPurposesView(iabSpecialPurposes, specialPurposeTitle, partnersLinkText, clickableSpan);
        addFeaturesView(iabFeatures, featureTitle, partnersLinkText, clickableSpan);
        addSpecFeaturesView(iabSpecialFeatures, specialFeatureTitle, partnersLinkText, clickableSpan);
        addSimpleView(texts.getPopup().getContent(), partnersLinkText, clickableSpan);
    }

    private void bindCustomisation() {
        if (customisation != null) {
            ConstraintLayout layout_container = getView().findViewById(R.id.tc_home_layout_container);
            ConstraintLayout buttons_view = getView().findViewById(R.id.buttons_view);
            // mutate() gives this drawable its own state, so the colours set below do not carry
            // over to other users of the same resource.
            GradientDrawable stroke = (GradientDrawable) getResources().getDrawable(R.drawable.tc_stroke_top_only);
            stroke.mutate();
            // Content
            if (customisation.getContent() != null) {
                if (customisation.getContent().getBackgroundcolor() != null) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so a malformed colour in the JSON fails view creation.
                    int contentBg = Color.parseColor(customisation.getContent().getBackgroundcolor());
                    layout_container.setBackgroundColor(contentBg);
                    stroke.setColor(contentBg);
                }
                if (customisation.getContent().getBackgroundcolor() != null) {
                    int contentFont = Color.parseColor(customisation.getContent().getBackgroundcolor());
                    stroke.setStroke(3, contentFont);
                }
            }

            // Buttons
            if (customisation.getButton() != null) {
                // Here the button background colour applies only to the title and the configure
                // button. Accept and refuse backgrounds are set by bindButtonsBg, because they
                // depend on bottomReached.
                if (customisation.getButton().getBackgroundcolor() != null) {
                    int buttonBg = Color.parseColor(customisation.getButton().getBackgroundcolor());
                    titleTv.setBackgroundColor(buttonBg);
                    if (configureButton != null) {
                        configureButton.setBackgroundColor(buttonBg);
                    }
                }
                if (customisation.getButton().getFontcolor() != null) {
                    int buttonFont = Color.parseColor(customisation.getButton().getFontcolor());
                    titleTv.setTextColor(buttonFont);
                    if (acceptAllButton != null) {
                        acceptAllButton.setTextColor(buttonFont);
                    }
                    if (refuseAllButton != null) {
                        refuseAllButton.setTextColor(buttonFont);
                    }
                    if (configureButton != null) {
                        configureButton.setTextColor(buttonFont);
                    }
                }
            }

            stroke.invalidateSelf();
            buttons_view.setBackground(stroke);
        } else {
            // accentColor
            int systemColorAccent = mUIManager.getSystemColorAccent(getActivity());
            // With no customisation at all, the configure button and the title take the activity's
            // system accent colour.
            if (configureButton != null) {
                configureButton.setBackgroundColor(systemColorAccent);
            }
            titleTv.setBackgroundColor(systemColorAccent);
        }
        // This runs in both branches, so accept and refuse always get a background matching
        // bottomReached, which is false on first creation.
        bindButtonsBg();
    }

    /**
     * Once the end is reached, accept and refuse use the customised button colour or else the
     * system accent. Before that, they use the customised disabledBackground or else a fixed light
     * grey.
     */
    private void bindButtonsBg() {
        if (bottomReached) {
            if (customisation != null && customisation.getButton() != null && customisation.getButton().getBackgroundcolor() != null) {
                int buttonBg = Color.parseColor(customisation.getButton().getBackgroundcolor());
                if (acceptAllButton != null) {
                    acceptAllButton.setBackgroundColor(buttonBg);
                }
                if (refuseAllButton != null) {
                    refuseAllButton.setBackgroundColor(buttonBg);
                }
            } else {
                // accentColor
                int systemColorAccent = mUIManager.getSystemColorAccent(getContext());
                if (acceptAllButton != null) {
                    acceptAllButton.setBackgroundColor(systemColorAccent);
                }
                if (refuseAllButton != null) {
                    refuseAllButton.setBackgroundColor(systemColorAccent);
                }
            }
        } else {
            if (customisation != null && customisation.getButton() != null && customisation.getButton().getDisabledBackground() != null) {
                int disabledBg = Color.parseColor(customisation.getButton().getDisabledBackground());
                if (acceptAllButton != null) {
                    acceptAllButton.setBackgroundColor(disabledBg);
                }
                if (refuseAllButton != null) {
                    refuseAllButton.setBackgroundColor(disabledBg);
                }
            } else {
                int disabledBg = Color.parseColor("#EEEEEE");
                if (acceptAllButton != null) {
                    acceptAllButton.setBackgroundColor(disabledBg);
                }
                if (refuseAllButton != null) {
                    refuseAllButton.setBackgroundColor(disabledBg);
                }
            }
        }
    }

    private void addSpecFeaturesView(List<IABSpecialFeature> iabSpecialFeatures, String title, String partnersLinkText, ClickableSpan clickableSpan) {
        // A null or empty list adds no section, so no title is shown without entries.
        if (iabSpecialFeatures != null && !iabSpecialFeatures.isEmpty()) {
            TCCategoriesView<IABSpecialFeature> purposeView = new TCCategoriesView<>(getActivity(), iabSpecialFeatures, title, partnersLinkText, clickableSpan, customisation);
            mMainContainer.addView(purposeView);
        }
    }

    private void addFeaturesView(List<IABFeature> iabFeatures, String title, String partnersLinkText, ClickableSpan clickableSpan) {
        if (iabFeatures != null && !iabFeatures.isEmpty()) {
            TCCategoriesView<IABFeature> purposeView = new TCCategoriesView<>(getActivity(), iabFeatures, title, partnersLinkText, clickableSpan, customisation);
            mMainContainer.addView(purposeView);
        }
    }

    private void addPurposesView(List<IABPurpose> iabPurposes, String title, String partnersLinkText, ClickableSpan clickableSpan) {
        if (iabPurposes != null && !iabPurposes.isEmpty()) {
            TCCategoriesView<IABPurpose> purposeView = new TCCategoriesView<>(getActivity(), iabPurposes, title, partnersLinkText, clickableSpan, customisation);
            mMainContainer.addView(purposeView);
        }
    }

    private void addSpecialPurposesView(List<IABSpecialPurpose> iabSpecialPurposes, String title, String partnersLinkText, ClickableSpan clickableSpan) {
        if (iabSpecialPurposes != null && !iabSpecialPurposes.isEmpty()) {
            TCCategoriesView<IABSpecialPurpose> purposeView = new TCCategoriesView<>(getActivity(), iabSpecialPurposes, title, partnersLinkText, clickableSpan, customisation);
            mMainContainer.addView(purposeView);
        }
    }

    /**
     * This view is always added, whatever the text.
     */
    private void addSimpleView(String mainDescriptionText, String partnersLinkText, ClickableSpan clickableSpan) {
        TCSimpleTextAreaView text = new TCSimpleTextAreaView(getActivity(), mainDescriptionText, partnersLinkText, clickableSpan, customisation);
        mMainContainer.addView(text);
    }

    private void setViewsListeners() {
        // Reaching the bottom has the same effect as setButtonsState(true).
        purposes_scroll_view.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onBottomReached() {
                if (acceptAllButton != null) {
                    acceptAllButton.setEnabled(true);
                }
                if (refuseAllButton != null) {
                    refuseAllButton.setEnabled(true);
                }
                bottomReached = true;
                bindButtonsBg();
            }
        });

        if (configureButton != null) {
            configureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popManagePurposesFragment();
                }
            });
        }

        if (acceptAllButton != null) {
            acceptAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consent is recorded with source PrivacyCenter before the activity is
                    // finished.
                    mUIManager.onAcceptAll(ETCConsentSource.PrivacyCenter);
                    exitPrivacyCenter();
                }
            });
        }

        if (refuseAllButton != null) {
            refuseAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUIManager.onRefuseAll(ETCConsentSource.PrivacyCenter);
                    exitPrivacyCenter();
                }
            });
        }

        isLayoutFullyDisplayed();
    }


    /**
     * Simple method to make sure the list of vendors and categories is fully accessible to the user
     */
    private void isLayoutFullyDisplayed() {
        // bottomReached is a fragment field, so it survives view recreation while the fragment
        // instance is kept, and the user need not scroll again.
        if (bottomReached) {
            setButtonsState(true);
            return;
        }
        Rect scrollBounds = new Rect();
        purposes_scroll_view.getDrawingRect(scrollBounds);
        // This reads the last child, which is the general text view when IAB is enabled.
        View lastView = mMainContainer.getChildAt(mMainContainer.getChildCount() - 1);
        // A single-element array lets the anonymous listener write the flag.
        final boolean[] result = {true};
        lastView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the check runs once, on the
                // next layout pass.
                lastView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // getY is relative to mMainContainer, so the comparison assumes the container
                // starts at the top of the scroll view. With a scroll view 800 high, a last child
                // at y 600 with height 150 ends at 750, the content fits and the buttons are
                // enabled. With height 250 it ends at 850, and the buttons stay disabled until
                // onBottomReached.
                float top = lastView.getY();
                float bottom = top + lastView.getHeight();
                if (!(purposes_scroll_view.getHeight() >= bottom)) {
                    result[0] = false;
                }
                setButtonsState(result[0]);

            }
        });
    }


    private void popManageVendorsFragment() {
        ((TCPrivacyCenter) getActivity()).popVendorsFragment();
    }

    private void popManagePurposesFragment() {
        ((TCPrivacyCenter) getActivity()).popPurposesFragment();
    }

    /**
     * Null until onViewCreated has run.
     */
    public TCScrollView getPurposes_scroll_view() {
        return purposes_scroll_view;
    }

    private void exitPrivacyCenter() {
        getActivity().finish();
    }

}
