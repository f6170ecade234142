/*
 * Adapts a list of LiveEpg to the program column. Each row shows the start time as stored and the
 * name in the language chosen by the flag given at construction. The list is held by reference, so
 * the caller must notify after changing it.
 */
package com.dorravik.newvideotwo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.wonderfulreplay.R;

import java.util.List;

/**
 * The program column: start time and name, the English name outside Chinese locales.
 */
public class ProgramAdapter extends BaseItemAdapter<ProgramAdapter.Holder> {
    private final List<LiveEpg> programs;
    private final boolean chinese;

    public ProgramAdapter(List<LiveEpg> programs, boolean chinese) {
        this.programs = programs;
        this.chinese = chinese;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflate(parent, R.layout.program_list_item));
    }

    @Override
    protected void bind(Holder holder, int position) {
        LiveEpg program = programs.get(position);
        // Shown as stored, with no parsing or reformatting of the time text.
        holder.time.setText(program.getStart_time());
        // Chinese uses epg_name and otherwise epg_name_en, with no fallback when the chosen one is
        // empty.
        holder.name.setText(chinese ? program.getEpg_name() : program.getEpg_name_en());
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.program_time);
            name = (TextView) itemView.findViewById(R.id.program_name);
        }
    }
}
