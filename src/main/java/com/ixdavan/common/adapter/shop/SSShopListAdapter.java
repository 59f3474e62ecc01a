/*
 * Binds a searchable list of shops to rows that show the name, address, hours and a tinted logo,
 * and highlights the row whose position equals the selected index. Two lists are kept: filterList
 * holds the full list given at construction, and objects holds what is currently displayed. The
 * filter searches filterList by name without regard to case. publishResults then swaps objects for
 * the result and notifies the list to redraw. Rows reuse their ViewHolder through the view tag.
 */
package com.ixdavan.common.adapter.shop;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSFonts;

import java.util.ArrayList;
import java.util.List;

public class SSShopListAdapter extends BaseAdapter implements Filterable {

    private CustomFilter filter;
    private Context context;
    private LayoutInflater layoutInflater;
    private List<SSShop> objects = new ArrayList<>();
    /**
     * Holds the unfiltered source list. Every search starts from it, so both narrowing and
     * widening the query work.
     */
    private List<SSShop> filterList;
    /**
     * The row position to highlight. It is compared with positions in the displayed list, and
     * those positions change after filtering.
     */
    private int selected;
    private ArrayList<SSShop> shopList;

    public SSShopListAdapter(Context context, List<SSShop> list, int selected) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = list;
        this.selected = selected;
        this.filterList = list;
    }

    /**
     * Changes only the stored index; the rows redraw with the new highlight the next time they are
     * bound.
     */
    public void setSelected(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        // A null display list counts as empty.
        if (objects != null) {
            return objects.size();
        }
        return 0;
    }

    @Override
    public SSShop getItem(int position) {
        // Reads from the displayed list, so after filtering the positions refer to the filtered
        // results.
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.layoutInflater.inflate(R.layout.adapter_shoplist, null);
            view.setTag(new ViewHolder(view));
        }
        // A recycled row already carries its ViewHolder in the tag, so the view lookups happen
        // once per inflated row.
        initializeViews(getItem(position), (ViewHolder) view.getTag(), position);
        return view;
    }


    private void initializeViews(final SSShop shop, final ViewHolder holder, int position) {
        // The fonts are looked up again on every bind.
        Typeface helveticaneueLight = SSFonts.getHelveticaneueLight(context);
        Typeface helveticaneueMedium = SSFonts.getHelveticaneueMedium(context);
        Typeface helveticaneue = SSFonts.getHelveticaneue(context);


        holder.shopLabel.setTypeface(helveticaneueLight);
        holder.shopLabel.setText(shop.getNom());

        holder.adresseLabel.setTypeface(helveticaneue);
        holder.adresseLabel.setText(shop.getAdresse());

        holder.horaireLabel.setTypeface(helveticaneueMedium);
        holder.horaireLabel.setText(shop.horaireText(context));

        holder.logoImageView.setColorFilter(context.getResources().getColor(shop.color()));


        // Both cases set a background, so a reused row drops a stale highlight.
        if (position == selected) {
            holder.mainContentLayout.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        } else {
            holder.mainContentLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    protected class ViewHolder {

        private TextView shopLabel;
        private TextView horaireLabel;
        private TextView adresseLabel;
        private ImageView logoImageView;
        private ConstraintLayout mainContentLayout;

        public ViewHolder(View view) {
            shopLabel = view.findViewById(R.id.shopLabel);
            horaireLabel = view.findViewById(R.id.horaireLabel);
            adresseLabel = view.findViewById(R.id.adresseLabel);
            logoImageView = view.findViewById(R.id.logoImageView);
            mainContentLayout = view.findViewById(R.id.mainContentLayout);

        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created on the first request and reused afterwards.
        if (filter == null) {
            filter = new CustomFilter();
        }

        return filter;
    }

    class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null query restores the full list.
            if (constraint != null && constraint.length() > 0) {


                ArrayList<SSShop> filters = new ArrayList<>();

                // Both the query and each name are upper-cased so that matching ignores case; for
                // example, "par" matches a shop named "Paris Nord".
                constraint = constraint.toString().toUpperCase();

                for (int i = 0; i < filterList.size(); i++) {
                    if (filterList.get(i).getNom().toUpperCase().contains(constraint)) {

                        // Each match is added as a new SSShop instance built from the matching
                        // shop, not as the source object itself.
                        SSShop items = new SSShop(filterList.get(i));

                        filters.add(items);
                    }
                }
                results.count = filters.size();
                results.values = filters;
            } else {
                results.count = filterList.size();
                results.values = filterList;

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {


            // Runs on the UI thread after filtering. The displayed list is replaced as a whole,
            // and the view is then notified.
            objects = (ArrayList<SSShop>) results.values;
            notifyDataSetChanged();
        }
    }
}
