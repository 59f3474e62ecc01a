/*
 * Wheel picker that lets the user choose one of several addresses held as JSON objects and reports
 * each choice to a listener. construct inflates view_adresse_profil and styles the WheelView.
 * loadWithAdresses copies the addresses and builds shortened display labels in the same order for
 * the wheel. When the wheel's item changes, its index fetches the matching JSONObject from
 * adresses, so the two lists must stay aligned index for index.
 */
package com.ixdavan.common.view.compte.profil;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SSProfilAdresseView extends LinearLayout {

    private final Context context;

    private WheelView adressesWheelView;

    /**
     * These lists run in parallel: adressesItems at index i is the label for adresses at index i,
     * and both are rebuilt together in loadWithAdresses.
     */
    private final List<JSONObject> adresses = new ArrayList<>();
    private final List<String> adressesItems = new ArrayList<>();

    private SSProfilAdresseView.OnProfilAdresseViewListener onProfilAdresseViewListener;

    public SSProfilAdresseView(Context context) {

        super(context);

        this.context = context;

        construct();

    }

    public SSProfilAdresseView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        construct();

    }

    public SSProfilAdresseView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();

    }

    public void setOnProfilAdresseViewListener(SSProfilAdresseView.OnProfilAdresseViewListener onProfilAdresseViewListener) {

        this.onProfilAdresseViewListener = onProfilAdresseViewListener;

    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {

            return;

        }

        View view = mInflater.inflate(R.layout.view_adresse_profil, this, true);

        this.adressesWheelView = view.findViewById(R.id.adressesWheelView);
        this.adressesWheelView.setLineSpacingMultiplier(2.2f);
        this.adressesWheelView.setTextSize(20.0f);
        this.adressesWheelView.setCyclic(false);
        this.adressesWheelView.setTextColorCenter(Color.BLACK);
        this.adressesWheelView.setTypeface(SSFonts.getHelveticaneue(this.context));

        // The wheel index is looked up directly in adresses, which works because the adapter was
        // built from that same order. The listener is optional and is checked on every change.
        this.adressesWheelView.setOnItemSelectedListener(index -> {

            if (this.onProfilAdresseViewListener != null) {

                this.onProfilAdresseViewListener.selectAdresse(this, this.adresses.get(index),
                        index);

            }

        });

    }

    /**
     * The entries are copied into this view's own list, so later changes to adressesParam itself
     * do not alter it.
     */
    public void loadWithAdresses(List<JSONObject> adressesParam, int selectedAdresseIndex) {

        this.adresses.clear();
        this.adresses.addAll(adressesParam);

        try {

            this.adressesItems.clear();

            for (JSONObject object : this.adresses) {

                String description = SSJSONUtils.getStringValue(object, "description");
                // Labels longer than 30 characters are cut to their first 30, trimmed and given
                // "..."; for example, a 45-character description becomes at most 33 characters.
                if (description.length() > 30) {

                    description = description.substring(0, 30).trim() + "...";

                }

                this.adressesItems.add(description);

            }

            this.adressesWheelView.setAdapter(new ArrayWheelAdapter<>(adressesItems));
            this.adressesWheelView.setCurrentItem(selectedAdresseIndex);

        } catch (Exception exception) {

            // Any exception is only logged, and by this point adresses already holds the new list.
            SSUtils.log("SSProfilAdresseView", "Error loadWithAdresses : " + exception.getMessage());

        }

    }

    public interface OnProfilAdresseViewListener {

        void selectAdresse(SSProfilAdresseView profilAdresseView, JSONObject adresse, int index);

    }

}
