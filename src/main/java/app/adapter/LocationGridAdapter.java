/*
 * Fills a grid of nearby users from UserItem entries whose type selects the cell's look. Type 0
 * gets top padding and other types a fixed-size image; type 1 is the signed-in user's own cell,
 * with a fixed label, no distance and no tap action; type 2 never shows the online marker.
 * getItemViewType reports this type, so recycled cells stay within one type, because getView sets
 * padding and image size without resetting them.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.util.DensityUtils;

import model.UserItem;

import image.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class LocationGridAdapter extends ArrayAdapter {
    private Context context;
    private List<UserItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Pixel values, computed once in the constructor so getView does no density conversion.
     */
    private int paddingTop;
    private int avatarSize;

    public LocationGridAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        inflater = LayoutInflater.from(context);

        paddingTop = DensityUtils.dpToPx(context, 40);
        avatarSize = DensityUtils.dpToPx(context, 80);
    }

    public void addItems(List<UserItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range of types returned below: the list requires each view type to lie
        // from 0 to this count minus 1, so item types are expected to be 0, 1 or 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserItem item = items.get(position);
        final LocationHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_location, parent, false);
            holder = new LocationHolder();

            holder.layout = convertView.findViewById(R.id.layout_location);
            holder.image = convertView.findViewById(R.id.image);
            holder.inListIcon = convertView.findViewById(R.id.image_inlist);
            holder.nameText = convertView.findViewById(R.id.grid_profile_name);
            holder.distanceText = convertView.findViewById(R.id.grid_profile_distance);

            convertView.setTag(holder);
        } else {
            holder = (LocationHolder) convertView.getTag();
        }

        // Type 0 gets 40dp of top padding; other types get an 80dp square image, and requestLayout
        // applies the changed layout params.
        if(item.type == 0) {
            holder.layout.setPadding(0, paddingTop, 0, 0);
        } else {
            holder.image.getLayoutParams().width = avatarSize;
            holder.image.getLayoutParams().height = avatarSize;
            holder.image.requestLayout();
        }

        // online icon
        if(item.online == 1 && item.type != 2) {
            // Shown only when online is 1 and the type is not 2.
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // name and distance
        String age = "";
        // An age of 0 is omitted, so the label shows the name alone.
        if(item.age != 0) {
            age = ", "+Integer.toString(item.age);
        }

        if(item.type != 1) { // not user avatar
            holder.nameText.setText(item.username + age);
            holder.distanceText.setText(item.distance);

            // Undoes the GONE set by the type 1 branch in case this view last showed such an item.
            if(holder.distanceText.getVisibility() == View.GONE) {
                holder.distanceText.setVisibility(View.VISIBLE);
            }
        } else { // user avatar
            // The own-avatar cell shows a fixed label instead of name, age and distance.
            holder.nameText.setText("Я");
            holder.distanceText.setVisibility(View.GONE);
        }

        // listst status icon
        if(item.inList == 1) { // in whitelist
            holder.inListIcon.setImageResource(R.drawable.in_whitelist);
        } else if(item.inList == 2) { // in blacklist
            holder.inListIcon.setImageResource(R.drawable.in_blacklist);
        } else if(item.inList == 3) { // in blocklist
            holder.inListIcon.setImageResource(R.drawable.in_blocklist);
        } else if(item.inList == 4) { // new item
            holder.inListIcon.setImageResource(R.drawable.ic_thumbs_new);
        } else { // not in any list

            // Resource 0 clears the icon for any value outside 1 to 4.
            holder.inListIcon.setImageResource(0);
        }

        // profile picture
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the own-avatar cell are ignored; other cells animate and open the
                // profile with id, age and username.
                if(item.type != 1) {
                    view.startAnimation(
                            AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click)
                    );

                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("profile_id", item.id);
                    intent.putExtra("profile_age", item.age);
                    intent.putExtra("profile_username", item.username);
                    context.startActivity(intent);
                }
            }
        });

        // Uses the empty thumbnail while loading and on failure.
        Glide.with(context)
                .load(item.photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(300))
                .into(holder.image);

        return convertView;
    }

    /**
     * Caches the cell's views so recycled cells skip findViewById.
     */
    static class LocationHolder {
        RelativeLayout layout;
        ImageView image;
        ImageView inListIcon;
        TextView nameText;
        TextView distanceText;
    }
}
