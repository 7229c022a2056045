/*
 * Shows Interest titles in a RecyclerView and reports taps to an optional InterestSelectListener.
 * Items accumulate through addItems, which refreshes the whole list. clearItems empties the
 * backing list without notifying, so the view is redrawn only when a later addItems or notify call
 * follows.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.Interest;

import listener.InterestSelectListener;

import java.util.ArrayList;

import ru.obrivik.web.R;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.InterestHolder> {
    private Context context;
    private ArrayList<Interest> items = new ArrayList<>();
    private InterestSelectListener listener;

    public InterestAdapter(Activity context) {
        this.context = context;
    }

    public void addItems(ArrayList<Interest> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public void onBindViewHolder(final InterestHolder holder, final int position) {
        holder.label.setText(items.get(position).title);

        // Each bind installs a fresh listener that captures this bind's position and passes it
        // along with the full backing list. Taps do nothing until setListener has supplied a
        // listener.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onInterestSelected(position, items);
                }
            }
        });
    }

    @Override
    public InterestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_profile_interes, parent, false);

        InterestHolder holder = new InterestHolder(v);
        return holder;
    }

    public void setListener(InterestSelectListener listener) {
        this.listener = listener;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the title view, looked up once per inflated row.
     */
    public static class InterestHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public InterestHolder(View v) {
            super(v);
            label = (TextView) v.findViewById(R.id.txt_profile_interes);
        }
    }
}
