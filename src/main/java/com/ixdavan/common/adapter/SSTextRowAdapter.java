/*
 * Turns a list of items into text rows for an AdapterView: getView inflates a row only when no
 * recycled view is offered, keeps the row's child views in a ViewHolder stored as its tag, and
 * fills the row through label, which each subclass supplies.
 */
package com.ixdavan.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;

import java.util.List;

/**
 * A list with one text row per item. The rows use the account list layout, with its icon and badge hidden.
 */
public abstract class SSTextRowAdapter<T> extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<T> items;

    protected SSTextRowAdapter(Context context, List<T> items) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // The list is kept by reference, so later changes by the caller are what getCount and
        // getItem read.
        this.items = items;
    }

    /** The text shown for the item. */
    protected abstract String label(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not stay with an item that moves.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row already holds its ViewHolder as tag, so only new rows pay for inflation
        // and the findViewById lookups.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_compte, parent, false);
            view.setTag(new ViewHolder(view));
        }
        initializeViews(getItem(position), (ViewHolder) view.getTag());
        return view;
    }

    private void initializeViews(T item, ViewHolder holder) {
        // Icon and badge are hidden on every bind, since this adapter has no picture or count to
        // put in them.
        holder.compteItemImageView.setVisibility(View.GONE);
        holder.compteItemBadgeTextView.setVisibility(View.GONE);
        holder.textViewImageView.setText(label(item));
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
