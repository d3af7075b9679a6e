/*
 * Shows controllers as rows whose edit and delete buttons sit under a cover that slides left. Taps
 * on the row body, the edit button and the delete button are reported to the screen as positions.
 * Every bound row's slide view is handed to one shared OpenSlideRow, and the screen calls
 * restoreItemView with touch points so that a touch elsewhere closes the open row. The online and
 * upgrade texts are worked out again on every bind from the row's state, upgradeStatus and
 * isUpgrade fields.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvarix.hyzn.intelligent_office.R;
import com.welvarix.hyzn.intelligent_office.view.bean.RowXXX;
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView;
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.OpenSlideRow;

import java.util.List;

/**
 * Controller (or panel) rows: name, room, online state and upgrade state, with edit and delete
 * behind a left slide. Java so that callers can read the list both as adapter.data and
 * adapter.getData().
 */
public class MyControllerAdapter extends RecyclerView.Adapter<MyControllerAdapter.ViewHolder> {

    private List<RowXXX> rows;
    /**
     * One instance shared by every row, so all slide views are handled by the same object.
     */
    private final OpenSlideRow openRow = new OpenSlideRow();
    private onRecyclerViewItemClick mOnRvItemClick;
    private onRecyclerViewCompileClick mOnRvCompileClick;
    private onRecyclerViewDeleteClick mOnRvDeleteClick;

    public MyControllerAdapter(List<RowXXX> rows, Activity context, RecyclerView recyclerView) {
        this.rows = rows;
    }

    public List<RowXXX> getData() {
        return rows;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void updateDta(List<RowXXX> rows1) {
        this.rows = rows1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_controller, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are drawn for it.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RowXXX bean = rows.get(position);
        holder.name.setText(bean.getName());
        holder.room.setText(bean.getRegionalName());
        // A null state counts as offline. Only state 1 is online, so 0 and 2 both show the offline
        // text.
        boolean online = bean.getState() != null && bean.getState() == 1;
        holder.state.setText(online ? "在线" : "离线");
        holder.state.setTextColor(online ? Color.parseColor("#43A047") : Color.parseColor("#999999"));
        // Upgrade states as the screens count them: 1 and 3 upgrading, otherwise isUpgrade 1 means
        // a newer version can be installed (upgradeStatus 2: again, after a failed attempt).
        int upgradeStatus = bean.getUpgradeStatus() == null ? 0 : bean.getUpgradeStatus();
        String upgrade = "";
        // Offline rows never show an upgrade text. Online with upgradeStatus 3 gives the upgrading
        // text whatever isUpgrade is. Online with upgradeStatus 2 and isUpgrade 1 gives the
        // failed, try-again text. Online with a null upgradeStatus counts as 0, so isUpgrade 1
        // gives the plain upgradable text. isUpgrade 0 leaves the text empty.
        if (online && (upgradeStatus == 1 || upgradeStatus == 3)) {
            upgrade = "升级中";
        } else if (online && bean.isUpgrade() != null && bean.isUpgrade() == 1) {
            upgrade = upgradeStatus == 2 ? "升级失败，可再次升级" : "可升级";
        }
        // The text is set even when empty, so a recycled row drops the upgrade text of the row it
        // showed before.
        holder.upgrade.setText(upgrade);

        // Each time a holder is bound, its slide view is passed to openRow, the same object that
        // restoreItemView later asks to close the open row.
        openRow.bind(holder.slide);
        // The row tap goes to content, while edit and delete each report on their own, so the
        // three gestures reach different listeners. Each one is skipped while its listener is
        // null.
        holder.content.setOnClickListener(v -> {
            if (mOnRvItemClick != null) {
                mOnRvItemClick.onItemClick(v, position);
            }
        });
        holder.compile.setOnClickListener(v -> {
            if (mOnRvCompileClick != null) {
                mOnRvCompileClick.onCompileClick(position);
            }
        });
        holder.delete.setOnClickListener(v -> {
            if (mOnRvDeleteClick != null) {
                mOnRvDeleteClick.onDeleteClick(position);
            }
        });
    }

    /**
     * Closes the row that is slid open unless point (window coordinates) lies inside it.
     */
    public void restoreItemView(Point point) {
        openRow.restore(point);
    }

    public void setOnItemClickLitener(onRecyclerViewItemClick mOnItemClickLitener) {
        mOnRvItemClick = mOnItemClickLitener;
    }

    public void setOnCompileClickLitener(onRecyclerViewCompileClick mOnCompileClickLitener) {
        mOnRvCompileClick = mOnCompileClickLitener;
    }

    public void setOnDeleteClickLitener(onRecyclerViewDeleteClick mOnDeleteClickLitener) {
        mOnRvDeleteClick = mOnDeleteClickLitener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LeftSlideView slide;
        View content;
        TextView name;
        TextView room;
        TextView state;
        TextView upgrade;
        TextView compile;
        TextView delete;

        ViewHolder(View itemView) {
            super(itemView);
            slide = itemView.findViewById(R.id.item_my_controller_slide);
            content = itemView.findViewById(R.id.item_my_controller_content);
            name = itemView.findViewById(R.id.item_my_controller_name);
            room = itemView.findViewById(R.id.item_my_controller_room);
            state = itemView.findViewById(R.id.item_my_controller_state);
            upgrade = itemView.findViewById(R.id.item_my_controller_upgrade);
            compile = itemView.findViewById(R.id.item_my_controller_compile);
            delete = itemView.findViewById(R.id.item_my_controller_delete);
        }
    }

    public interface onRecyclerViewItemClick {
        void onItemClick(View v, int position);
    }

    public interface onRecyclerViewCompileClick {
        void onCompileClick(int position);
    }

    public interface onRecyclerViewDeleteClick {
        void onDeleteClick(int position);
    }
}
