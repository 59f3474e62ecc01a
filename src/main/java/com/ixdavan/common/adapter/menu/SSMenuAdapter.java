package com.ixdavan.common.adapter.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMenuItem;

import java.util.List;

/**
 * Rows of the side menu, one label per SSMenuItem. The rows use the account list layout, with
 * its icon and badge hidden.
 */
public class SSMenuAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<SSMenuItem> menuItems;

    public SSMenuAdapter(Context context, List<SSMenuItem> menuItems) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public SSMenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_compte, parent, false);
            view.setTag(new ViewHolder(view));
        }
        initializeViews(getItem(position), (ViewHolder) view.getTag());
        return view;
    }

    private void initializeViews(SSMenuItem menuItem, ViewHolder holder) {
        holder.compteItemImageView.setVisibility(View.GONE);
        holder.compteItemBadgeTextView.setVisibility(View.GONE);
        holder.textViewImageView.setText(menuItem.getLabel());
        holder.textViewImageView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
    }

    protected static class ViewHolder {

        private final ImageView compteItemImageView;
        private final TextView textViewImageView;
        private final TextView compteItemBadgeTextView;

        public ViewHolder(View view) {
            compteItemImageView = view.findViewById(R.id.compteItemImageView);
            textViewImageView = view.findViewById(R.id.textViewImageView);
            compteItemBadgeTextView = view.findViewById(R.id.compteItemBadgeTextView);
        }
    }
}
