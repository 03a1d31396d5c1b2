/*
 * RecyclerView adapter that shows a list of MeData as item_me rows, one per entry. Each row shows
 * an icon, a title and an optional divider, then either a description or an arrow. A switch image
 * replaces the arrow when the entry asks for one. Taps go, with their position, to a single
 * OnItemClickListener that can be set or replaced at any time. The list is held by reference, so
 * the owner must call a notify method after changing it.
 */
package com.obmelia.walker.modules.me;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmelia.walker.R;
import com.obmelia.walker.common.OnItemClickListener;

import java.util.List;

public final class MeAdapter extends RecyclerView.Adapter<MeAdapter.ViewHolder> {
    /**
     * The same list object passed in and returned by getData; edits made through either reference
     * are the adapter's data.
     */
    public final List<MeData> data;
    /**
     * May be null, in which case taps are ignored.
     */
    public OnItemClickListener listener;

    public MeAdapter(List<MeData> data) {
        this.data = data;
    }

    public final List<MeData> getData() {
        return this.data;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_me, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A new listener is set on every bind, so a recycled holder always reports the position it
        // was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // position is the value from bind time, not the holder's current adapter position.
                // If items move without a rebind, the click reports the old index.
                if (position != RecyclerView.NO_POSITION) {
                    OnItemClickListener itemClickListener = MeAdapter.this.listener;
                    if (itemClickListener != null) {
                        itemClickListener.onClick(view, position);
                    }
                }
            }
        });
        holder.getIcon().setImageResource(this.data.get(position).getImageResource());
        holder.getLine().setVisibility(this.data.get(position).getShowDivider() ? View.VISIBLE : View.GONE);
        holder.getTitle().setText(this.data.get(position).getTitle());
        CharSequence desc = this.data.get(position).getDesc();
        // A null or empty description shows the arrow instead. Setting the visibility both ways
        // matters because holders are reused and may still carry the other state.
        if (desc == null || desc.length() == 0) {
            holder.getDesc().setVisibility(View.GONE);
            holder.getArrow().setVisibility(View.VISIBLE);
        } else {
            holder.getArrow().setVisibility(View.GONE);
            holder.getDesc().setVisibility(View.VISIBLE);
            holder.getDesc().setText(this.data.get(position).getDesc());
        }
        // This runs after the description branch, so a switch always hides the arrow. For example,
        // an entry with no description and a switch first shows the arrow, then hides it here; the
        // switch then shows on or off from getChecked.
        if (this.data.get(position).getShowSwitchCheck()) {
            holder.getArrow().setVisibility(View.GONE);
            holder.getSwitchCheck().setVisibility(View.VISIBLE);
            if (this.data.get(position).getChecked()) {
                holder.getSwitchCheck().setImageResource(R.drawable.ic_switch_on);
            } else {
                holder.getSwitchCheck().setImageResource(R.drawable.ic_switch_off);
            }
        } else {
            // Hidden explicitly so that a holder reused from a switch row does not keep showing
            // the switch.
            holder.getSwitchCheck().setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each child view once when a row is inflated, so binding does no findViewById calls.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final View arrow;
        public final TextView desc;
        public final ImageView icon;
        public final View line;
        public final ImageView switchCheck;
        public final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.title = itemView.findViewById(R.id.titleTextView);
            this.desc = itemView.findViewById(R.id.descTextView);
            this.arrow = itemView.findViewById(R.id.arrow);
            this.line = itemView.findViewById(R.id.line);
            this.switchCheck = itemView.findViewById(R.id.switchCheck);
        }

        public final View getArrow() {
            return this.arrow;
        }

        public final TextView getDesc() {
            return this.desc;
        }

        public final ImageView getIcon() {
            return this.icon;
        }

        public final View getLine() {
            return this.line;
        }

        public final ImageView getSwitchCheck() {
            return this.switchCheck;
        }

        public final TextView getTitle() {
            return this.title;
        }
    }
}
