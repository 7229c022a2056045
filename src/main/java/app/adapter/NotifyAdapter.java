/*
 * Shows full notifications with icon, title, date and two HTML-formatted text fields, dimming all
 * three text fields of items already read. Items accumulate through addItems, which notifies the
 * view. clear empties the list without notifying, so the view changes only once addItems or
 * another notify call follows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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

import ru.obrivik.web.R;

public class NotifyAdapter extends ArrayAdapter {
    private Context context;
    private List<NotifyItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public NotifyAdapter(Context context, int resource) {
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

    /**
     * Reuses the holder from the view tag and resets colours on every bind so recycled rows match
     * the current item's read state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotifyItem item = items.get(position);
        final NotifyHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_notify, parent, false);
            holder = new NotifyHolder();

            holder.icon = convertView.findViewById(R.id.img_notify_icon);
            holder.titleText = convertView.findViewById(R.id.txt_notify_title);
            holder.dateText = convertView.findViewById(R.id.txt_notify_date);
            holder.bodyText = convertView.findViewById(R.id.txt_notyfy_body);
            holder.todoText = convertView.findViewById(R.id.txt_notify_todo);

            convertView.setTag(holder);
        } else {
            holder = (NotifyHolder) convertView.getTag();
        }

        // check if read
        if(item.read == 1) {
            // read equal to 1 uses a fixed colour; any other value resets the text to black,
            // undoing a dimmed colour left on a recycled row.
            holder.titleText.setTextColor(Color.parseColor("#909090"));
            holder.bodyText.setTextColor(Color.parseColor("#909090"));
            holder.todoText.setTextColor(Color.parseColor("#909090"));
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.black));
            holder.bodyText.setTextColor(context.getResources().getColor(R.color.black));
            holder.todoText.setTextColor(context.getResources().getColor(R.color.black));
        }

        holder.titleText.setText(item.title);
        holder.dateText.setText(item.date);
        holder.bodyText.setText(Html.fromHtml(item.body));
        holder.todoText.setText(Html.fromHtml(item.todo));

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
    static class NotifyHolder {
        ImageView icon;
        TextView titleText;
        TextView dateText;
        TextView bodyText;
        TextView todoText;
    }
}
