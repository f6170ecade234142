/*
 * Adapts a list of DateItem to the date column, binding each item's label and short date text. The
 * list is held by reference, so changes need a notify call before they show.
 */
package com.dorravik.newvideotwo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravik.newvideotwo.model.DateItem;
import com.dorravik.wonderfulreplay.R;

import java.util.List;

/**
 * The date column: label and short date of each day.
 */
public class DateAdapter extends BaseItemAdapter<DateAdapter.Holder> {
    /**
     * Positions in this list equal the tag BaseItemAdapter sets, so listeners can index it
     * directly.
     */
    private final List<DateItem> items;

    public DateAdapter(List<DateItem> items) {
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflate(parent, R.layout.date_list_item));
    }

    @Override
    protected void bind(Holder holder, int position) {
        DateItem item = items.get(position);
        holder.label.setText(item.getLabel());
        // Only the two texts are shown; the item's Date stays in the model for whoever handles the
        // click.
        holder.date.setText(item.getDateText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView date;

        Holder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.date_label);
            date = (TextView) itemView.findViewById(R.id.date_text);
        }
    }
}
