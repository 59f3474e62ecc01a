package com.ixdavan.common.adapter.compte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.zendesk.ZDCategorie;

import java.util.List;

/**
 * Help-center categories, one row with the category name each. The rows use the account list layout, with its icon and badge hidden.
 */
public class SSServiceClientAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<ZDCategorie> categories;

    public SSServiceClientAdapter(Context context, List<ZDCategorie> categories) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public ZDCategorie getItem(int position) {
        return categories.get(position);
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

    private void initializeViews(ZDCategorie item, ViewHolder holder) {
        holder.compteItemImageView.setVisibility(View.GONE);
        holder.compteItemBadgeTextView.setVisibility(View.GONE);
        holder.textViewImageView.setText(item.getNom());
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
