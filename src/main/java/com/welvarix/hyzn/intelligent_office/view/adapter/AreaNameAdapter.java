/*
 * Lists room names for a drop-down and reports a tap as the tapped view plus the row's position.
 * This lets the caller both place its popup and look up the row. The list given to the constructor
 * is the only one it ever draws.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter;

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
 * Room names for the area drop-down popups. Java so that the listener's View parameter is a
 * platform type: callers override onItemClick with View as well as with View?.
 */
public class AreaNameAdapter extends RecyclerView.Adapter<AreaNameAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's own list object, so edits made to that list show once the
     * adapter is notified.
     */
    private final List<AreaBean.Row> rows;
    private onRecyclerViewItemClick mOnRvItemClick;

    public AreaNameAdapter(List<AreaBean.Row> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_name, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor shows an empty drop-down instead of failing.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(rows.get(position).getName());
        holder.itemView.setOnClickListener(v -> {
            if (mOnRvItemClick != null) {
                // v is the row view that was tapped, handed through unchanged.
                mOnRvItemClick.onItemClick(v, position);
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
            name = itemView.findViewById(R.id.item_area_name_name);
        }
    }

    public interface onRecyclerViewItemClick {
        void onItemClick(View v, int position);
    }
}
