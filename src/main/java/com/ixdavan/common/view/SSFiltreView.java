/*
 * Builds a filter panel of toggle buttons, one per allergen and one per tag, inflated from
 * view_filter. Callers set tagsList and allergeneList and then call generate. generate creates the
 * buttons and first adds them to fakeContainer so they get measured; once every button of a list
 * has run its posted callback, or after a one-second fallback, loadButtons packs that list into
 * rows. Each click changes the selected flag on the model object, passes both lists to
 * OnActionClicked.onValid and sends a tracking event naming the unselected items. OnLayoutMeasured
 * receives the panel width after the next layout.
 */
package com.ixdavan.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.custom.CustomTypefaceSpan;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SSFiltreView extends ConstraintLayout {

    /**
     * Returns the field itself, which tag clicks change in place, so the caller sees the current
     * selection flags.
     */
    public List<SSTag> getTagsList() {
        return tagsList;
    }

    public void setOnLayoutMeasured(OnLayoutMeasured onLayoutMeasured) {
        this.onLayoutMeasured = onLayoutMeasured;
    }

    /**
     * Read by generate and by every tag click handler it installs, so it must be set before
     * generate is called.
     */
    public void setTagsList(List<SSTag> tagsList) {
        this.tagsList = tagsList;
    }

    public List<SSAllergene> getAllergeneList() {
        return allergeneList;
    }

    public void setOnActionClicked(OnActionClicked onActionClicked) {
        this.onActionClicked = onActionClicked;
    }

    public void setAllergeneList(List<SSAllergene> allergeneList) {
        this.allergeneList = allergeneList;
    }

    /**
     * onValid is called after every tag or allergen click with both lists as they stand;
     * onCloseClicked is called when the close view is tapped.
     */
    public interface OnActionClicked{
        void onValid(List<SSTag> tagList,List<SSAllergene> allergeneList);
        void onTagClicked(SSTag ssTag);
        void onCloseClicked();
    }

    /**
     * Receives the width in pixels of mainLayoutFiltreView, reported once after the first global
     * layout that follows a generate call.
     */
    public interface OnLayoutMeasured{
        public void onMeasured(int viewWidth);
    }

    /**
     * Every constructor casts the context to BaseActivity, so creating this view in any other
     * context throws ClassCastException.
     */
    private final BaseActivity activity;
    private LinearLayout containerSaveurFilter;
    private LinearLayout containerAllergenesFilter;
    /**
     * Holding area for freshly built buttons, so they get laid out and have a real width before
     * loadButtons moves them into rows.
     */
    private LinearLayout fakeContainer;
    private ConstraintLayout mainLayoutFiltreView;
    private TextView titleAllergenesFilter;
    /**
     * True once the allergen rows have been built (launched) or the tag rows have been built
     * (launchedTag); generate resets both to false.
     */
    private boolean launched;
    private boolean launchedTag;
    private ArrayList<Button> buttonsAllergenes;
    private ArrayList<Button> buttonsTags;
    private List<SSTag> tagsList;
    private List<SSAllergene> allergeneList;
    /**
     * Number of allergen buttons whose posted runnable has run; generate resets it to zero so the
     * count starts again on each rebuild.
     */
    private long nbloaded;
    /**
     * Maximum row width in pixels, which is 290dp converted by SSUtils.getValueInPx; loadButtons
     * starts a new row when a row would reach it.
     */
    private int filtreViewWidth;
    private OnActionClicked onActionClicked;
    private OnLayoutMeasured onLayoutMeasured;
    private long nbloadedTag;

    public SSFiltreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        construct();
    }

    public SSFiltreView(Context context) {
        super(context);
        activity = (BaseActivity) context;
        construct();
    }

    public void construct() {
        final LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (mInflater != null) {
            // attachToRoot is true, so the layout's views become children of this view and the
            // findViewById calls below can find them.
            mInflater.inflate(R.layout.view_filter, this, true);
            ScrollView scrollView = findViewById(R.id.mainFiltresScrollView);
            containerSaveurFilter = findViewById(R.id.containerSaveurFilter);
            mainLayoutFiltreView = findViewById(R.id.mainLayoutFiltreView);
            titleAllergenesFilter = findViewById(R.id.titleAllergenesFilter);
            containerAllergenesFilter = findViewById(R.id.containerAllergenesFilter);
            fakeContainer = findViewById(R.id.fakeContainer);
            TextView validerTextView = findViewById(R.id.validerTextView);

            View closeView = findViewById(R.id.closeView);
            closeView.setOnClickListener(v -> {
                if(onActionClicked != null){
                    onActionClicked.onCloseClicked();
                }
            });

            // The allergen title keeps its space while hidden (INVISIBLE), but the container takes
            // none (GONE); onResume applies the same two states again.
            titleAllergenesFilter.setVisibility(View.INVISIBLE);
            containerAllergenesFilter.setVisibility(View.GONE);

            // The validate button closes the popup through the activity and does not call
            // OnActionClicked.
            validerTextView.setOnClickListener(v -> {
                activity.hidePopupView();
            });

        }
    }

    public void onResume(){
        titleAllergenesFilter.setVisibility(View.INVISIBLE);
        containerAllergenesFilter.setVisibility(View.GONE);
    }

    /**
     * Rebuilds both button sets from the current lists. A null list skips its section and leaves
     * the buttons already in that container.
     */
    public void generate() {
        launched = false;
        launchedTag = false;
        nbloaded = 0;
        nbloadedTag = 0;
        // A fresh list and an empty fakeContainer make sure buttons from a previous call are
        // neither counted nor packed again.
        buttonsAllergenes = new ArrayList<>();
        fakeContainer.removeAllViews();
        // 2dp padding inside each button.
        int padding = (int) SSUtils.getValueInPx(activity, 2);
        filtreViewWidth = (int) SSUtils.getValueInPx(activity, 290);


        if (allergeneList != null) {
            containerAllergenesFilter.removeAllViews();
            for (SSAllergene allergene : allergeneList) {
                Button button = new Button(activity);
                button.setOnClickListener((v->{
                    Button button1 = ((Button) v);
                    if(button1 != null){
                        SSAllergene allergene1 = ((SSAllergene) button1.getTag());
                        if(allergene1 != null){
                            // The model object travels as the button tag; flipping its flag and
                            // the button's selected state keeps them in step, and the
                            // button_filtre drawable reads that state.
                            allergene1.setSelected(!allergene1.isSelected());
                            button1.setSelected(allergene1.isSelected());
                            // Finds the entry with the same id and stores the toggled object back
                            // in that slot.
                            for(int i=0;i<=allergeneList.size()-1;i++){
                                if(allergene1.getIdAllergene() == allergeneList.get(i).getIdAllergene()){
                                    allergeneList.set(i,allergene1);
                                    break;
                                }
                            }
                        }
                    }

                   if(onActionClicked != null){
                       onActionClicked.onValid(tagsList,allergeneList);
                       // Lists the names of unselected tags, then unselected allergens, joined by
                       // ", "; for example, tag B and allergen X unselected with tag A selected
                       // give "B, X".
                       StringBuilder filterStringBuilder = new StringBuilder();
                       if(tagsList != null && tagsList.size() > 0){
                           for(SSTag tag1 : tagsList){
                               if(!tag1.isSelected()){
                                   if(filterStringBuilder.length() > 0){
                                       filterStringBuilder.append(", ");
                                   }
                                   filterStringBuilder.append(tag1.getNom());
                               }
                           }
                       }
                       if(allergeneList != null && allergeneList.size() > 0){
                           for(SSAllergene currentAllergene : allergeneList){
                               if(!currentAllergene.isSelected()){
                                   if(filterStringBuilder.length() > 0){
                                       filterStringBuilder.append(", ");
                                   }
                                   filterStringBuilder.append(currentAllergene.getNom());
                               }
                           }
                       }
                       SSTracking.trackEvent(activity, "commander","filter", filterStringBuilder.toString(), "carte/filtre");
                   }
                }));
                // The name is upper-cased and kept to one line, so the measured width matches one
                // row of text.
                button.setText(allergene.getNom().toUpperCase());
                button.setSingleLine();
                button.setTag(allergene);
                button.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_filtre));
                button.setSelected(allergene.isSelected());
                button.setPadding(padding, padding, padding, padding);
                button.setTypeface(SSFonts.getHelveticaneueBold(activity));
                button.setTextColor(ContextCompat.getColor(activity, R.color.button_filtre_text));
                buttonsAllergenes.add(button);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                // Each button posts one increment. Once the count equals the list size, every
                // allergen button has been through a layout, so the rows are built from real
                // widths.
                button.post(()->{
                    nbloaded++;
                    if(nbloaded == buttonsAllergenes.size()){
                        containerAllergenesFilter.removeAllViews();
                        loadButtons(buttonsAllergenes,containerAllergenesFilter);
                        launched = true;
                    }
                });

                // Parking the button here lets it be measured; loadButtons detaches it again.
                fakeContainer.addView(button);

                // Fallback if the buttons have not all been laid out in time
                new Handler().postDelayed(()->{
                    // Each list has its own flag, so a finished pass stops only the pending
                    // fallbacks of that list.
                    if(!launched){
                        loadButtons(buttonsAllergenes,containerAllergenesFilter);
                        launched = true;
                    }
                },1000);
            }
        }


        String checkMarkValue = "";
        List<String> unicodesList = new ArrayList<>();
        unicodesList.add("checkmark");

        JSONObject unicodes = SSCmsDAO.fonticons(activity,unicodesList);

        // The CMS value is read as a hexadecimal code point. A missing or non-hex value makes
        // parseInt throw NumberFormatException, and the check mark is then left out.
        int unicode = 0;
        try {
            unicode = Integer.parseInt(SSJSONUtils.getStringValue(unicodes,"checkmark"),16);
        } catch (NumberFormatException ignored) {
        }

        // A zero value leaves checkMarkValue empty. Otherwise the code point is cast to a single
        // char.
        if(unicode > 0){
            checkMarkValue = checkMarkValue+((char) unicode);
        }

        buttonsTags = new ArrayList<>();

        if (tagsList != null) {
            containerSaveurFilter.removeAllViews();
            // True when every tag is selected, and also for an empty list. The code treats "all
            // selected" as "no filter", so in that case every button starts in the grey unselected
            // style.
            boolean allSaveur = true;
            for(SSTag ssTag : tagsList){
                if(!ssTag.isSelected()){
                    allSaveur = false;
                    break;
                }
            }

            for (SSTag tag : tagsList) {
                Button button = new Button(activity);
                button.setOnClickListener((v->{

                    Button button1 = ((Button) v);
                    if(button1 != null){
                        SSTag tag2 = ((SSTag) button1.getTag());

                        if(tag2 != null){
                            // allSelected is the "no filter" state. A click there selects only the
                            // clicked tag; for example, A, B and C all selected and a click on B
                            // leave only B selected.
                            boolean allSelected = true;
                            for(SSTag ssTag : tagsList){
                                if(!ssTag.isSelected()){
                                    allSelected = false;
                                    break;
                                }
                            }

                            if(allSelected){
                                for(SSTag ssTag : tagsList){
                                    ssTag.setSelected(false);
                                }
                                tag2.setSelected(true);
                                button1.setSelected(true);
                            }else{
                                // With a partial selection the click just toggles the clicked tag.
                                tag2.setSelected(!tag2.isSelected());
                                button1.setSelected(tag2.isSelected());
                            }

                            // Only the clicked button is restyled: medium colour with white text
                            // when selected, highly gray with the filter text colour otherwise,
                            // with a 15 corner value from SSUtils.getValueInDP.
                            if(!tag2.isSelected()){
                                SSUtils.setCustomBackground(button1,ContextCompat.getColor(activity, R.color.ss_color_highly_gray),SSUtils.getValueInDP(activity,15));
                                button1.setTextColor(ContextCompat.getColor(activity,R.color.button_filtre_text));
                            }else{
                                SSUtils.setCustomBackground(button1,ContextCompat.getColor(activity, R.color.ss_color_medium),SSUtils.getValueInDP(activity,15));
                                button1.setTextColor(Color.WHITE);
                            }

                            boolean noneSelected = true;

                            for(SSTag ssTag : tagsList){
                                if(ssTag.isSelected()){
                                    noneSelected = false;
                                    break;
                                }
                            }

                            // Deselecting the last selected tag returns to "all selected". The
                            // clicked button stays grey, which matches how the all-selected state
                            // is drawn.
                            if(noneSelected){
                                for(SSTag ssTag : tagsList){
                                    ssTag.setSelected(true);
                                }
                            }

                            // Stores the clicked tag back into the slot that has the same id.
                            for(int i=0;i<=tagsList.size()-1;i++){
                                if(tag2.getIdTag() == tagsList.get(i).getIdTag()){
                                    tagsList.set(i,tag2);
                                    break;
                                }
                            }


                        }
                    }



                    if(onActionClicked != null){
                        onActionClicked.onValid(tagsList,allergeneList);

                        StringBuilder filterStringBuilder = new StringBuilder();
                        if(tagsList != null && tagsList.size() > 0){
                            for(SSTag currentTag : tagsList){
                                if(!currentTag.isSelected()){
                                    if(filterStringBuilder.length() > 0){
                                        filterStringBuilder.append(", ");
                                    }
                                    filterStringBuilder.append(currentTag.getNom());
                                }
                            }
                        }
                        if(allergeneList != null && allergeneList.size() > 0){
                            for(SSAllergene currentAllergene : allergeneList){
                                if(!currentAllergene.isSelected()){
                                    if(filterStringBuilder.length() > 0){
                                        filterStringBuilder.append(", ");
                                    }
                                    filterStringBuilder.append(currentAllergene.getNom());
                                }
                            }
                        }
                        SSTracking.trackEvent(activity, "commander","filter", filterStringBuilder.toString(), "carte/filtre");
                    }
                }));


                // Drops the Button's default state list animator, so pressing the button does not
                // animate its elevation.
                button.setStateListAnimator(null);

                // The text is the check mark glyph, a space and the upper-cased name; the span
                // gives the first character the icon font.
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(checkMarkValue+" "+tag.getNom().toUpperCase());
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("",SSFonts.getIcomoon(activity)),0,1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                button.setText(spannableStringBuilder);
                button.setSingleLine();
                button.setTag(tag);
                button.setPadding(padding, padding, padding, padding);

               // Only a partial selection shows selected tags highlighted; in the all-selected
               // case every button is drawn grey, as set up through allSaveur.
               if(!allSaveur && tag.isSelected()){
                   button.setSelected(true);
                   SSUtils.setCustomBackground(button,ContextCompat.getColor(activity, R.color.ss_color_medium),SSUtils.getValueInDP(activity,15));
                   button.setTextColor(Color.WHITE);
               }else{
                   button.setSelected(false);
                   SSUtils.setCustomBackground(button,ContextCompat.getColor(activity, R.color.ss_color_highly_gray),SSUtils.getValueInDP(activity,15));
                   button.setTextColor(ContextCompat.getColor(activity,R.color.button_filtre_text));
               }
                button.setTypeface(SSFonts.getHelveticaneueBold(activity));
                this.buttonsTags.add(button);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                // Same counting as for allergens, using its own counter and flag, so the tag rows
                // are built once every tag button has run its runnable.
                button.post(()->{
                    nbloadedTag++;

                    if(nbloadedTag == this.buttonsTags.size()){
                        containerSaveurFilter.removeAllViews();
                        loadButtons(this.buttonsTags,containerSaveurFilter);
                        launchedTag = true;
                    }

                });

                fakeContainer.addView(button);

                new Handler().postDelayed(()->{
                    if(!launchedTag){
                        loadButtons(this.buttonsTags,containerSaveurFilter);
                        launchedTag = true;
                    }
                },1000);

            }

        }

        // The listener removes itself on its first call, so the width is reported once for each
        // generate call.
        ViewTreeObserver viewTreeObserver = mainLayoutFiltreView.getViewTreeObserver();

        if(viewTreeObserver.isAlive()){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mainLayoutFiltreView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if(onLayoutMeasured != null){
                        onLayoutMeasured.onMeasured(mainLayoutFiltreView.getWidth());
                    }
                }
            });
        }


    }

    /**
     * Packs the buttons into horizontal rows inside parent, taking at most three buttons per row
     * and keeping the summed width, with margins, below filtreViewWidth. Within a row, each
     * button's weight is its share of the row's total text length.
     */
    public void loadButtons(List<Button> keywordList, LinearLayout parent){
        int cumulatedWidth = 0;
        int added = 0;
        int index = 0;
        // Gap between buttons and between rows, 8dp in pixels.
        int marginLeft = (int) SSUtils.getValueInPx(activity, 8);
        int marginTop = (int) SSUtils.getValueInPx(activity, 8);

        boolean finish = true;

        List<Button> currentBtnList = new ArrayList<>();
        LinearLayout currentLinear = new LinearLayout(activity);
        currentLinear.setOrientation(LinearLayout.HORIZONTAL);
        // This one params object is shared by every row: full width, a height of 30 through
        // SSUtils.getValueInDP, and the 8dp top margin.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity,30));
        layoutParams1.topMargin = marginTop;
        currentLinear.setLayoutParams(layoutParams1);
        int sizeCumulatedText = 0;

        for (Button keyword : keywordList) {
            // A view can have only one parent, so each button is detached from fakeContainer
            // before it goes into a row.
            if (keyword.getParent() != null) {
                ((ViewGroup) keyword.getParent()).removeView(keyword);
            }

            // Ids run 0 to n-1 in list order.
            keyword.setId(index);

            // The width is 0 if the button has not been laid out yet; such buttons add nothing to
            // the total, so only the three-per-row limit breaks the row.
            int w = keyword.getWidth();

            if (added == 0) {
                // The gap is counted only between buttons, not before the first one.
                cumulatedWidth += w ;
            } else {
                cumulatedWidth = cumulatedWidth + w + marginLeft;
            }

            // Example with a width of 580px and a gap of 16px: widths 200, 250 and 150 give 200,
            // then 466 (kept), then 632. The third button therefore closes the first row and
            // starts the next.
            if (added < 3 && cumulatedWidth < filtreViewWidth) {
                currentBtnList.add(keyword);
                added = added + 1;
                sizeCumulatedText += keyword.getText().toString().length();
                finish = false;
            } else {

                int cc = 0;

                for(Button b : currentBtnList){
                    // The params are LinearLayout.LayoutParams because the button was laid out
                    // inside the LinearLayout fakeContainer, and they stay on the button after it
                    // is detached.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                    int currentText = b.getText().toString().length();

                    if(cc != 0){
                        layoutParams.leftMargin = marginLeft;
                    }

                    // Example: names of 4 and 2 characters give weights 4/6 and 2/6, so the longer
                    // label gets more of the row.
                    layoutParams.weight = currentText / ((float) sizeCumulatedText) ;
                    b.setLayoutParams(layoutParams);
                    if(b.getParent() != null){
                        ((ViewGroup) b.getParent()).removeView(b);
                    }
                    currentLinear.addView(b);

                    cc++;
                }


                // The button that overflowed begins the new row, so the counters restart from its
                // width, a count of 1 and its text length.
                currentBtnList = new ArrayList<>();
                cumulatedWidth = 0;
                cumulatedWidth += w ;
                added = 1;
                sizeCumulatedText = 0;
                // The current button starts a new line that still has to be added
                finish = false;

                parent.addView(currentLinear);
                currentLinear = new LinearLayout(activity);
                currentLinear.setOrientation(LinearLayout.HORIZONTAL);
                currentLinear.setLayoutParams(layoutParams1);
                sizeCumulatedText += keyword.getText().toString().length();


                currentBtnList.add(keyword);
            }

            index++;
        }

        // finish stays true only when keywordList is empty, so no empty row is added in that case.
        if(!finish){


            int cc = 0;

            for(Button b : currentBtnList){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                int currentText = b.getText().toString().length();

                if(cc != 0){
                    layoutParams.leftMargin = marginLeft;
                }

                layoutParams.weight = currentText / ((float) sizeCumulatedText);
                b.setLayoutParams(layoutParams);
                if(b.getParent() != null){
                    ((ViewGroup) b.getParent()).removeView(b);
                }
                currentLinear.addView(b);

                cc++;
            }


            // Adds the last row, which the loop never flushes.
            parent.addView(currentLinear);

        }
    }


}
