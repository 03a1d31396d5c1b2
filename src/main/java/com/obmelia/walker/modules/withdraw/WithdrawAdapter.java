/*
 * Binds a list of withdrawal options into fixed-size grid cells and reports taps to a listener.
 * Each cell's size comes from the width passed to the constructor. Binding shows the amount in 元,
 * an optional coin price, gray text for disabled options, and a background and newcomer label
 * chosen by selection state. The adapter keeps no selection of its own; selection, enabled and
 * newcomer flags are read from each WithdrawData on every bind.
 */
package com.obmelia.walker.modules.withdraw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmelia.walker.R;
import com.obmelia.walker.common.OnItemClickListener;
import com.prinotec.cnframework.HBApplication;

import java.util.List;

public final class WithdrawAdapter extends RecyclerView.Adapter<WithdrawAdapter.ViewHolder> {
    /**
     * Holds the four views, looked up once when a cell is inflated, so binding does not search the
     * view tree again.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final View contentView;
        public final TextView newerOnlyLabel;
        public final TextView coins;
        public final TextView money;

        public ViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.contentView);
            newerOnlyLabel = itemView.findViewById(R.id.newerOnlyLabel);
            coins = itemView.findViewById(R.id.coins);
            money = itemView.findViewById(R.id.currentMoneyTextView);
        }

        public final TextView getCoins() {
            return coins;
        }

        public final View getContentView() {
            return contentView;
        }

        public final TextView getMoney() {
            return money;
        }

        public final TextView getNewerOnlyLabel() {
            return newerOnlyLabel;
        }
    }

    /**
     * This is the caller's list itself, not a copy, so edits made through getData need a notify
     * call before they show.
     */
    public final List<WithdrawData> data;
    /**
     * Used as pixels when sizing every cell; zero gives zero-size cells.
     */
    public final int recyclerViewWidth;
    /**
     * Read at click time, so it may be set or replaced after items are bound; while it is null,
     * taps are ignored.
     */
    public OnItemClickListener listener;

    public WithdrawAdapter(List<WithdrawData> data, int recyclerViewWidth) {
        this.data = data;
        this.recyclerViewWidth = recyclerViewWidth;
    }

    public final List<WithdrawData> getData() {
        return this.data;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public final void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        final WithdrawData withdrawData = this.data.get(position);
        viewHolder.getMoney().setText(withdrawData.getMoney() + "元");
        // An empty coin string hides the price line. Both branches set visibility because recycled
        // holders keep the previous item's state.
        boolean isEmpty = withdrawData.getCoins().length() == 0;
        if (isEmpty) {
            viewHolder.getCoins().setVisibility(View.GONE);
        } else {
            viewHolder.getCoins().setVisibility(View.VISIBLE);
            viewHolder.getCoins().setText("售价：" + withdrawData.getCoins() + "金币");
        }
        Context context = HBApplication.Companion.getContext();
        // Disabled options are only grayed out; the click handler below is still attached, so taps
        // on them still reach the listener.
        viewHolder.getMoney().setTextColor(context.getResources().getColor(withdrawData.getEnable() ? R.color.black : R.color.gray));
        viewHolder.getCoins().setTextColor(context.getResources().getColor(withdrawData.getEnable() ? R.color.black : R.color.gray));
        // Selected cells always hide the newcomer label. Unselected cells show it, with the
        // unselected label background, only for newerOnly options.
        if (withdrawData.isSelected()) {
            viewHolder.getContentView().setBackgroundResource(R.drawable.shape_arc_rect_gray);
            viewHolder.getNewerOnlyLabel().setVisibility(View.GONE);
        } else {
            viewHolder.getContentView().setBackgroundResource(R.drawable.withdraw_bg_unselected);
            if (withdrawData.getNewerOnly()) {
                viewHolder.getNewerOnlyLabel().setBackgroundResource(R.drawable.withdraw_newer_only_unselected);
                viewHolder.getNewerOnlyLabel().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getNewerOnlyLabel().setVisibility(View.GONE);
            }
        }
        // A new click handler replaces the old one on each bind, so a recycled cell reports the
        // position it was last bound to.
        viewHolder.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (position != RecyclerView.NO_POSITION) {
                    OnItemClickListener listener = WithdrawAdapter.this.listener;
                    if (listener != null) {
                        listener.onClick(view, position);
                    }
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_withdraw, viewGroup, false);
        // Integer division happens first. A width of 1080 gives 360 px wide and 360 * 0.77 =
        // 277.2, truncated to 277 px high; a width of 1000 gives 333 by 256.
        view.setLayoutParams(new ViewGroup.LayoutParams(this.recyclerViewWidth / 3, (int) (this.recyclerViewWidth / 3 * 0.77)));
        return new ViewHolder(view);
    }
}
