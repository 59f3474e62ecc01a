/*
 * Draws the row of page-indicator dots for a pager inside linearPagerControl. Callers set the item
 * count and the selected index, call update to clear the row, and then call create, which inflates
 * one dot per item. The dot at the selected index uses the selected layout and every other dot
 * uses the not-selected layout.
 */
package com.ixdavan.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdavan.common.R;

/**
 * Classe utilisé pour créer les views de controle pour les pager
 */
public class SSPagerControlView extends RelativeLayout {

    private final Context context;
    private LayoutInflater mInflater;
    private LinearLayout linearPagerControl;
    private int nbItem;
    private int selected;

    public SSPagerControlView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSPagerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public int getNbItem() {
        return nbItem;
    }

    /**
     * Nombre d'item dans le pagerView concernée
     * @param nbItem
     */
    public void setNbItem(int nbItem) {
        this.nbItem = nbItem;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Créer la vue et l'inject dans cette vue
     */
    private void construct() {

        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_pager_control, this, true);
        linearPagerControl = findViewById(R.id.linearPagerControl);
    }

    /**
     * Vide la vue pager controle
     */
    public void update(){
        // create only appends, so update must run before it, or a second create leaves two sets of
        // dots.
        linearPagerControl.removeAllViews();
    }

    /**
     * Créé l'ensemble des points de controles
     */
    public void create() {
        // Example: nbItem 3 and selected 1 give not-selected, selected, not-selected. A selected
        // index outside 0 to nbItem-1 gives only unselected dots, and nbItem 0 adds nothing.
        for (int i = 0; i < nbItem; i++) {
            View view;
            if (i == selected) {
                view = mInflater.inflate(R.layout.view_dot_selected, null);
            } else {
                view = mInflater.inflate(R.layout.view_dot_not_selected, null);
            }

            if(view.getParent() != null){
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // Dot ids equal their positions, 0 to nbItem-1.
            view.setId(i);

            linearPagerControl.addView(view);
        }
    }
}
