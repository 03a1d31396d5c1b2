/*
 * Shows withdrawal history rows, copying each record's title, date, amount and operation text into
 * a four-field row. Rows have no click handling or per-item state, and the adapter only reads from
 * the list it was given.
 */
package com.obmelia.walker.modules.withdraw;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmelia.walker.R;

import java.util.List;

public final class WithdrawRecordAdapter extends RecyclerView.Adapter<WithdrawRecordAdapter.ViewHolder> {
    /**
     * Caches the row's text views, looking each one up by its layout id once per inflated row.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView date;
        public final TextView money;
        public final TextView operation;
        public final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.withdrawTitle);
            date = itemView.findViewById(R.id.date);
            money = itemView.findViewById(R.id.withdrawMoney);
            operation = itemView.findViewById(R.id.operation);
        }

        public final TextView getDate() {
            return date;
        }

        public final TextView getMoney() {
            return money;
        }

        public final TextView getOperation() {
            return operation;
        }

        public final TextView getTitle() {
            return title;
        }
    }

    /**
     * Stored by reference; the row count follows this list's size, so changes need a notify call
     * on the adapter to keep the view in sync.
     */
    public final List<WithdrawRecordData> data;

    public WithdrawRecordAdapter(List<WithdrawRecordData> data) {
        this.data = data;
    }

    public final List<WithdrawRecordData> getData() {
        return this.data;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Every field is overwritten on each bind, so a recycled row never keeps text from its
        // previous record.
        WithdrawRecordData withdrawRecordData = this.data.get(position);
        viewHolder.getTitle().setText(withdrawRecordData.getTitle());
        viewHolder.getDate().setText(withdrawRecordData.getDate());
        viewHolder.getMoney().setText(withdrawRecordData.getMoney());
        viewHolder.getOperation().setText(withdrawRecordData.getOperation());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating against the parent without attaching it lets the RecyclerView apply the
        // parent's layout params and add the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_withrecord_record, viewGroup, false);
        return new ViewHolder(view);
    }
}
