/*
 * Shows a compact notification list of icon, title and date, dimming titles of read items. Tapping
 * any title opens the full notification screen with no extras, so the target screen is not told
 * which item was tapped. Items accumulate through addItems, which notifies the view. clear empties
 * the list without notifying.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import model.NotifyItem;

import image.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.NotifyActivity;
import ru.obrivik.web.R;

public class NotifyMainAdapter extends ArrayAdapter {
    private Context context;
    private List<NotifyItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public NotifyMainAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addItems(List<NotifyItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        // Count and item lookups read this adapter's own list, not the superclass storage.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotifyItem item = items.get(position);
        final NotifyMainHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_notifymain, parent, false);
            holder = new NotifyMainHolder();

            holder.icon = convertView.findViewById(R.id.img_notify_icon);
            holder.titleText = convertView.findViewById(R.id.txt_notify_title);
            holder.dateText = convertView.findViewById(R.id.txt_notify_date);

            convertView.setTag(holder);
        } else {
            holder = (NotifyMainHolder) convertView.getTag();
        }

        // read status
        if(item.read == 1) {
            // read equal to 1 uses a fixed colour; any other value resets to black so a recycled
            // row loses the dimmed colour.
            holder.titleText.setTextColor(Color.parseColor("#909090"));

        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.black));
        }

        holder.titleText.setText(item.title);
        holder.dateText.setText(item.date);
        // A new listener replaces the old one on each bind; every row starts the same screen.
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NotifyActivity.class);
                context.startActivity(intent);
            }
        });

        // The empty profile thumbnail shows while the icon loads and stays if loading fails.
        Glide.with(context)
                .load(item.iconUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.icon);

        return convertView;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    static class NotifyMainHolder {
        ImageView icon;
        TextView titleText;
        TextView dateText;
    }
}
