package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/*
 * Stand-in for com.lamudi.phonefield.PhoneInputLayout (not served by any registry here): a phone
 * field made of the calling code of a country ("+33") followed by a material TextInputLayout in
 * which the number is typed. Numbers are parsed and checked with libphonenumber.
 */
public class PhoneInputLayout extends LinearLayout {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private final TextView prefixTextView;
    private final TextInputLayout textInputLayout;

    /**
     * ISO 3166 code of the country of numbers typed without a "+", "" when unknown.
     */
    private String country = "";

    public PhoneInputLayout(Context context) {
        this(context, null);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        prefixTextView = new TextView(context);
        addView(prefixTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textInputLayout = new TextInputLayout(context);
        // No filled box: the number shows over the screen behind it, in the colour its caller sets.
        textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        EditText editText = new TextInputEditText(textInputLayout.getContext()) {
            // The calling code shows in the colour that the caller gives the number.
            @Override
            public void setTextColor(int color) {
                super.setTextColor(color);
                prefixTextView.setTextColor(color);
            }
        };
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        textInputLayout.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textInputLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        setDefaultCountry(Locale.getDefault().getCountry());
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    public EditText getEditText() {
        return textInputLayout.getEditText();
    }

    public void setTextColor(int color) {
        getEditText().setTextColor(color);
    }

    /**
     * The country (ISO 3166 code such as "FR", null when unknown) of numbers typed without a "+".
     * Its calling code is shown before the field.
     */
    public void setDefaultCountry(String country) {
        this.country = country != null ? country.toUpperCase(Locale.ROOT) : "";
        int callingCode = phoneNumberUtil.getCountryCodeForRegion(this.country);
        prefixTextView.setText(callingCode != 0 ? "+" + callingCode : "");
    }

    /**
     * Shows phoneNumber in the national form of its country, which becomes the country of the
     * field. A number that cannot be parsed is shown as it is.
     */
    public void setPhoneNumber(String phoneNumber) {
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, country);
            String region = phoneNumberUtil.getRegionCodeForNumber(number);
            if (region != null && !PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)) {
                setDefaultCountry(region);
            }
            getEditText().setText(phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException e) {
            getEditText().setText(phoneNumber);
        }
    }

    /**
     * The typed number in E.164 form ("+33612345678"), read in the country of the field unless it
     * starts with "+" or an international prefix. "" when the field is empty or the number is not
     * a valid one.
     */
    public String getPhoneNumber() {
        String text = getEditText().getText().toString().trim();
        if (text.isEmpty()) {
            return "";
        }
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(text, country);
            if (phoneNumberUtil.isValidNumber(number)) {
                return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // Not a phone number: same as an invalid one.
        }
        return "";
    }
}
