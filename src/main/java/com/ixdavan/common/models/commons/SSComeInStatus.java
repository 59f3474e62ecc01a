/*
 * Customer segmentation levels mapped from a numeric code, each carrying display texts, icons and
 * a tint color in per-constant fields. These fields are shared global state. Only toString is set
 * when the class loads; everything else stays null or 0 until initialize(context) runs, so
 * initialize must be called before any other accessor. getSSComeInStatus converts a segmentation
 * string, or the JSON customer object that holds one, into a constant.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

/**
 *TYPE de connect ComeIn (SEGMENTATION) none:0,ichi:1,ni:2,san:3
 */

public enum SSComeInStatus {
    none,
    ichi,
    ni,
    san;

    /**
     * Mutable fields on enum constants are visible to every caller, and each initialize call
     * overwrites them with values from the latest context.
     */
    private String nameMySushi;
    private Drawable picto;
    private Drawable pictoMySushi;
    private String description;
    private int tintColor;
    private String next;
    private String toString;

    static {
        none.toString = "";
        ichi.toString = "Ichi";
        ni.toString = "Ni";
        san.toString = "San";
    }

    /**
     * Descriptions come by key from the setup configuration store rather than from string
     * resources, so they follow whatever configuration is stored.
     */
    private static void initialiseDescription( Context context){
        none.description = "";
        ichi.description = SSSetupDAO.configuration( context ,"_ICHI_TEXT_ACCOUNT_");
        ni.description = SSSetupDAO.configuration( context ,"_NI_TEXT_ACCOUNT_" );
        san.description = SSSetupDAO.configuration( context ,"_SAN_TEXT_ACCOUNT_" );
    }

    private static void initializeNameMySushi(Context context){
        none.nameMySushi = "";
        ichi.nameMySushi = context.getString(R.string.explorateur);
        ni.nameMySushi = context.getString(R.string.gourmet);
        san.nameMySushi = context.getString(R.string.epicurien);
    }

    /**
     * none gets no value here, in initializePictoMySushi or in initializePictoTint, so after
     * initialize its picto and pictoMySushi stay null and its tint color stays 0.
     */
    private static void initializePicto(Context context){
        ichi.picto = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ss_comein_ichi, null);
        ni.picto = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ss_comein_ni, null);
        san.picto = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ss_comein_san, null);
    }

    private static void initializePictoMySushi(Context context){
        ichi.pictoMySushi = ResourcesCompat.getDrawable(context.getResources(), R.drawable.my_sushi_grade_1, null);
        ni.pictoMySushi = ResourcesCompat.getDrawable(context.getResources(), R.drawable.my_sushi_grade_2, null);
        san.pictoMySushi = ResourcesCompat.getDrawable(context.getResources(), R.drawable.my_sushi_grade_3, null);
    }

    private static void initializePictoTint(Context context){
        ichi.tintColor = ContextCompat.getColor(context,R.color.my_sushi_item1_color);
        ni.tintColor = ContextCompat.getColor(context,R.color.my_sushi_item2_color);
        san.tintColor = ContextCompat.getColor(context,R.color.my_sushi_item3_color);
    }

    private static void initializeNext(Context context){
        none.next = context.getString(R.string.vous_avez_bientot_atteint_le_statut_ichi);
        ichi.next = context.getString(R.string.vous_avez_bientot_atteint_le_statut_ni);
        ni.next = context.getString(R.string.vous_avez_bientot_atteint_le_statut_san);
        san.next = context.getString(R.string.vous_avez_le_statut_san);
    }

    /**
     * The six steps fill separate fields, so their order does not change the result; calling
     * initialize again reloads all of them.
     */
    public static void initialize(Context context){
        initializeNext(context);
        initializeNameMySushi(context);
        initializePicto(context);
        initializePictoMySushi(context);
        initialiseDescription( context);
        initializePictoTint(context);
    }

    public String nameMySushi(){
        return  this.nameMySushi;
    }

    public Drawable picto(){
        return  this.picto;
    }

    public Drawable pictoMySushi(){
        return this.pictoMySushi;
    }

    public int pictoTintColor(){ return this.tintColor; }

    public String description() {
        return this.description;
    }

    public String next(){
        return this.next;
    }

    /**
     * none renders as an empty string.
     */
    @Override
    public String toString(){
        return this.toString;
    }

    /**
     * Empty text is read as 0. For example, "2" maps to ni, while "0", "4" or "-1" fall through to
     * none. Text that is not an integer makes parseInt throw NumberFormatException.
     */
    public static SSComeInStatus getSSComeInStatus(String segmentation) {
        String segment = "none";

        int segmentation_int = Integer.parseInt(segmentation.isEmpty() ? "0" : segmentation);
        switch (segmentation_int) {
            case 1 -> segment = "ichi";
            case 2 -> segment = "ni";
            case 3 -> segment = "san";
        }
        return SSComeInStatus.valueOf(segment);
    }

    public static SSComeInStatus getSSComeInStatus(JSONObject customer) {
        // Reads the "segmentation" string from the customer object through SSJSONUtils and leaves
        // the parsing to the string overload.
        String segmentation = SSJSONUtils.getStringValue(customer,"segmentation" );
        return getSSComeInStatus(segmentation);
    }
}
