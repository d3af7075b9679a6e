/*
 * Shows rooms as rounded chips and tells the screen which position was tapped. The screen then
 * flips click on the rows and hands the list back through updateDta to redraw. Each bind builds a
 * fresh background, so a chip's colours follow only the row's current click value.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvarix.hyzn.intelligent_office.R;
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean;

import java.util.List;

/**
 * Room chips; a row whose click is true is drawn selected. Java so that callers can read the list
 * both as adapter.data and adapter.getData(). The list is kept by reference: callers change click
 * on it and hand it back through updateDta.
 */
public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.ViewHolder> {

    private List<AreaBean.Row> rows;
    /**
     * Used only to read the display density when sizing the chip corners.
     */
    private final Activity context;
    private onRecyclerViewItemClick mOnRvItemClick;

    public AreaAdapter(List<AreaBean.Row> rows, Activity context) {
        this.rows = rows;
        this.context = context;
    }

    public List<AreaBean.Row> getData() {
        return rows;
    }

    /**
     * Replaces the list and redraws every chip.
     */
    public void updateDta(List<AreaBean.Row> rows1) {
        this.rows = rows1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_chip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so passing null to updateDta shows no chips instead of
        // failing here.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AreaBean.Row bean = rows.get(position);
        // Boolean.TRUE.equals treats a null click as not selected, the same as false.
        boolean selected = Boolean.TRUE.equals(bean.getClick());
        holder.name.setText(bean.getName());
        // A new drawable on every bind keeps recycled chips from sharing one background whose
        // colour a later bind would change.
        GradientDrawable background = new GradientDrawable();
        // The radius is 16 dp converted to pixels: on a screen with density 2.0 that gives 32 px.
        background.setCornerRadius(context.getResources().getDisplayMetrics().density * 16);
        background.setColor(selected ? Color.parseColor("#2F80ED") : Color.parseColor("#F2F2F2"));
        holder.name.setBackground(background);
        holder.name.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
        holder.itemView.setOnClickListener(v -> {
            if (mOnRvItemClick != null) {
                mOnRvItemClick.onItemClick(position);
            }
        });
    }

    public void setOnItemClickLitener(onRecyclerViewItemClick mOnItemClickLitener) {
        mOnRvItemClick = mOnItemClickLitener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_area_chip_name);
        }
    }

    public interface onRecyclerViewItemClick {
        void onItemClick(int position);
    }
}
