/*
 * Base for the main screen's RecyclerView adapters. Subclasses only create holders and fill views
 * in bind. onBindViewHolder stamps each item root with its adapter position and attaches the
 * shared click and focus listeners, so one listener can serve every row by reading the tag.
 */
package com.dorravik.newvideotwo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common wiring of the main screen's lists: each item root carries its position as tag and the
 * click and focus listeners given to the adapter.
 */
public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private View.OnClickListener onItemClickListener;
    private View.OnFocusChangeListener onItemFocusChangeListener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemFocusChangeListener(View.OnFocusChangeListener listener) {
        onItemFocusChangeListener = listener;
    }

    protected View inflate(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Holders are recycled, so the tag is rewritten on every bind. A listener reading it gets
        // the row now shown, boxed as an Integer.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(onItemClickListener);
        // Listeners are attached at bind time, so a listener set later reaches only rows bound
        // after that.
        holder.itemView.setOnFocusChangeListener(onItemFocusChangeListener);
        bind(holder, position);
    }

    protected abstract void bind(VH holder, int position);
}
