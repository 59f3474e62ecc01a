/*
 * Lets the user pick a name for an address, either one of five predefined alias types or a
 * free-text alias, and reports the choice to a listener before popping itself. The caller sets the
 * current selection and the listener before the view is built. construct attaches the adapter to
 * the shared aliases list, adds a non-selectable header and a footer holding the custom-alias
 * field, and then reloadDatas fills the list and prefills or colors the footer. A row tap reports
 * a type, and the footer's editor action reports the typed text.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.adresse.SSAliasTypeAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSAliasFragment extends SSFragmentParent
{

    /**
     * Passed to the adapter for highlighting. When no custom alias is set, a non-null value also
     * grays out the footer.
     */
    private SSAliasType selectedAliasType;
    public void setSelectedAliasType(SSAliasType selectedAliasType)
    {
        this.selectedAliasType = selectedAliasType;
    }

    /**
     * A non-empty value is copied into the footer field by reloadDatas; an empty or null value
     * leaves the field blank.
     */
    private String selectedCustomAlias;
    public void setSelectedCustomAlias(String selectedCustomAlias)
    {
        this.selectedCustomAlias = selectedCustomAlias;
    }

    private ListView aliasTypeListView;

    /**
     * The adapter is built on this list; reloadDatas refills it and then notifies the adapter.
     */
    private List<SSAliasType> aliases = new ArrayList<>();
    private SSAliasTypeAdapter aliasTypeAdapter;

    private OnAliasFragmentListener onAliasFragmentListener;
    public interface OnAliasFragmentListener
    {
        void selectAliasType(SSAliasFragment fragment, SSAliasType selectedAliasType);
        void selectCustomAlias(SSAliasFragment fragment, String selectedCustomAlias);
    }
    public void setOnAliasFragmentListener(OnAliasFragmentListener onAliasFragmentListener)
    {
        this.onAliasFragmentListener = onAliasFragmentListener;
    }

    private EditText footerAliasCustomEditText;
    private ImageView footerAliasCustomPictoImageView;

    @Override
    public boolean isChildren()
    {
        return true;
    }

    @Override
    protected int getViewLayout()
    {
        return R.layout.fragment_alias;
    }

    @Override
    protected String getNavigationBarTitle()
    {
        return activity.getString(R.string.nom_de_l_adresse);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {
        if(getView() == null)
            return;

        View view = getView();

        aliasTypeListView = (ListView)view.findViewById(R.id.aliasTypeListView);
        // List positions count the header at 0, so i - 1 indexes aliases. For example, tapping
        // position 1 selects aliases.get(0), which is home. The header and footer are added as
        // non-selectable, so item clicks come only from type rows.
        aliasTypeListView.setOnItemClickListener((adapterView, view1, i, l) -> selectAliasType(aliases.get(i - 1)));
        aliasTypeAdapter = new SSAliasTypeAdapter(activity, aliases);
        aliasTypeAdapter.setSelectedAlias(selectedAliasType);
        aliasTypeListView.setAdapter(aliasTypeAdapter);

        initHeader();
        // The footer must exist before reloadDatas, which writes into footerAliasCustomEditText
        // and footerAliasCustomPictoImageView.
        initFooter();

        reloadDatas();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        SSTracking.trackScreen(activity, "livraison", "nom adresse", true);
    }

    //******************************************************************************************************************
    // Header
    //******************************************************************************************************************

    private void initHeader()
    {
        View aliasHeaderView = activity.getLayoutInflater().inflate(R.layout.list_header_alias, aliasTypeListView, false);
        aliasTypeListView.addHeaderView(aliasHeaderView, null, false);
    }

    //******************************************************************************************************************
    // Footer
    //******************************************************************************************************************

    private void initFooter()
    {
        View aliasFooterView = activity.getLayoutInflater().inflate(R.layout.list_footer_alias, aliasTypeListView, false);
        aliasTypeListView.addFooterView(aliasFooterView, null, false);

        footerAliasCustomPictoImageView = (ImageView)aliasFooterView.findViewById(R.id.footerAliasCustomPictoImageView);
        footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));

        footerAliasCustomEditText = (EditText)aliasFooterView.findViewById(R.id.footerAliasCustomEditText);
        footerAliasCustomEditText.setTypeface(SSFonts.getHelveticaneue(activity));
        footerAliasCustomEditText.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            // Runs on every text change, including the setText calls in reloadDatas. Any edit
            // switches the footer to the medium color, with the comein picto when text is present
            // and the add picto when empty.
            public void afterTextChanged(Editable editable)
            {
                footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));

                footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
                footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));

                footerAliasCustomPictoImageView.setImageResource(editable.length() > 0 ? R.drawable.ss_compte_comein : R.drawable.ss_navigation_ajout);
            }

        });
        // Pressing the keyboard action reports the current text even if it is empty, then pops. An
        // empty text leads the add-address screen to clear aliasType and show its placeholder.
        footerAliasCustomEditText.setOnEditorActionListener((textView, i, keyEvent) ->
        {
            SSUtils.hideKeyboard(activity, footerAliasCustomEditText);

            if(onAliasFragmentListener != null)
            {
                onAliasFragmentListener.selectCustomAlias(this, footerAliasCustomEditText.getText().toString());
            }

            activity.back(true);

            return true;
        });

    }

    //******************************************************************************************************************
    // Data
    //******************************************************************************************************************

    private void reloadDatas()
    {
        // Clearing first keeps repeated calls from duplicating rows; the five types always appear
        // in this fixed order.
        aliases.clear();
        aliases.add(SSAliasType.home);
        aliases.add(SSAliasType.work);
        aliases.add(SSAliasType.holiday);
        aliases.add(SSAliasType.friends);
        aliases.add(SSAliasType.family);
        aliasTypeAdapter.notifyDataSetChanged();

        if(selectedCustomAlias != null && selectedCustomAlias.length() > 0)
        {
            footerAliasCustomEditText.setText(selectedCustomAlias);
        }
        else
        {
            // setText("") fires the text watcher, which sets the medium color. The gray colors
            // below are applied afterwards, so a selected type leaves the footer gray.
            footerAliasCustomEditText.setText("");

            if(selectedAliasType != null)
            {
                footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_gray));
                footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
                footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
            }
            else
            {
                footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
                footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
                footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
            }
        }

    }

    //******************************************************************************************************************
    // Actions
    //******************************************************************************************************************

    private void selectAliasType(SSAliasType aliasType)
    {
        // The row highlight is updated, then the listener is called before popping, so the
        // caller's state is already set when this screen is removed.
        SSUtils.hideKeyboard(activity);

        aliasTypeAdapter.setSelectedAlias(aliasType);
        aliasTypeAdapter.notifyDataSetChanged();

        if(onAliasFragmentListener != null)
        {
            onAliasFragmentListener.selectAliasType(this, aliasType);
        }

        activity.back(true);
    }


}
