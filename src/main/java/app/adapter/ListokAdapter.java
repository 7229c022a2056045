/*
 * Lists match entries, each showing the signed-in user's thumbnail beside the other profile's
 * photo, with name, online marker, list status and an action badge. The user's photo URL is built
 * once in the constructor from shared preferences. Items accumulate through addItems, and
 * markAdded flips one entry to the added state so the next redraw swaps its badge. Until then,
 * badge taps go to the UserClickListener from setCallback; afterwards they open the chat screen,
 * and profile photos open the profile screen.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.util.GenderHelper;

import model.MatchItem;

import image.RoundedCornersTransform;

import listener.UserClickListener;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.MessengerActivity;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class ListokAdapter extends ArrayAdapter {
    private Context context;
    private List<MatchItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Used both to build photo base URLs and to pick gender-specific text.
     */
    private GenderHelper urlBuilder = new GenderHelper();
    private UserClickListener callback;

    /**
     * Thumbnail URL of the signed-in user, the same for every row.
     */
    String photoUrl;
    int userId;
    SharedPreferences prefs;
    Animation spinAnim;

    public ListokAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // avatar
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 0 when no user id is stored.
        userId = prefs.getInt("user_id", 0);
        // Base URL for the id, plus the stored photo name, plus "_thumb.jpg": a stored name "abc"
        // ends the URL with "abc_thumb.jpg", and with no stored name only the suffix is appended.
        photoUrl = urlBuilder.getPhotoBaseUrl(userId) + this.prefs.getString("user_photo", "") + "_thumb.jpg";

        // One Animation instance shared by every row whose badge is still in the not-added state.
        spinAnim = AnimationUtils.loadAnimation(context, R.anim.listok_btn);
        spinAnim.setRepeatCount(Animation.INFINITE);
    }

    public void addItems(List<MatchItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the view updates only once addItems or notifyDataSetChanged follows.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Scans linearly and stops at the first entry whose user has the given profile id, setting its
     * added flag to 1. The list is redrawn whenever it is non-empty, even when no entry matched;
     * an empty list is left untouched.
     */
    public void markAdded(int profileId) {
        if(items.size() > 0) {
            MatchItem item;
            for(int i=0; i < items.size(); i++) {
                item = items.get(i);
                if(item.user.profileId == profileId) {
                    item.added = 1;
                    break;
                }
            }
            notifyDataSetChanged();
        }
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
        // Row ids come from each item's own id rather than its position.
        return items.get(position).id;
    }

    public void setCallback(UserClickListener callback) {
        this.callback = callback;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Every field of a recycled row is set again in both branches (online drawable, list icon,
     * badge image, animation and click listeners) because the holder may still show another item's
     * state.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final MatchItem item = (MatchItem) getItem(position);
        final ListokHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_listok, parent, false);
            holder = new ListokHolder();

            holder.initBadge = convertView.findViewById(R.id.imageView_init);
            holder.userPhoto = convertView.findViewById(R.id.image_user);
            holder.inListIcon = convertView.findViewById(R.id.image_inlist);
            holder.profilePhoto = convertView.findViewById(R.id.image_profile);
            holder.nameText = convertView.findViewById(R.id.grid_profile_name);
            holder.userLoveText = convertView.findViewById(R.id.txt_listok_userlove);
            holder.profileLoveText = convertView.findViewById(R.id.txt_listok_profilelove);

            convertView.setTag(holder);
        } else {
            holder = (ListokHolder) convertView.getTag();
        }

        // online icon
        if(item.user.online == 1) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // name and love text
        String age = "";
        // An age of 0 is treated as unknown and omitted: age 25 yields "name, 25", while 0 yields
        // just "name".
        if(item.user.age != 0) {
            age = ", "+Integer.toString(item.user.age);
        }

        holder.nameText.setText(item.user.username + age);
        holder.userLoveText.setText(item.user.username + " тоже у Вас в «возможных»");
        // byGender picks one of the two phrases from the user's pol value.
        holder.profileLoveText.setText(item.user.username + urlBuilder.byGender(item.user.pol, " добавила ", " добавил ") + "Вас в «возможные»");

        // listst status icon
        if(item.user.inList == 1) { // in whitelist
            holder.inListIcon.setImageResource(R.drawable.in_whitelist);
        } else if(item.user.inList == 2) { // in blacklist
            holder.inListIcon.setImageResource(R.drawable.in_blacklist);
        } else if(item.user.inList == 4) {  // new item
            holder.inListIcon.setImageResource(R.drawable.ic_thumbs_new);
        } else { // not in any list
            // Resource 0 clears the icon for every value other than 1, 2 and 4, so a recycled row
            // never keeps the previous item's marker.
            holder.inListIcon.setImageResource(0);
        }

        // message button
        if(item.added != 0) {
            // Stops the spin a recycled not-added row may have started before showing the static
            // added badge.
            holder.initBadge.clearAnimation();
            holder.initBadge.setImageResource(R.drawable.listok_btn_inited);

            holder.initBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click)
                    );

                    // Opens the chat screen for this profile, passing its details and an empty
                    // from_activity.
                    Intent intent = new Intent(context, MessengerActivity.class);
                    intent.putExtra("profile_id", item.user.profileId);
                    intent.putExtra("profile_age", item.user.age);
                    intent.putExtra("profile_pol", item.user.pol);
                    intent.putExtra("profile_username", item.user.username);
                    intent.putExtra("profile_photo", item.user.photoUrl);
                    intent.putExtra("from_activity", "");
                    context.startActivity(intent);
                }
            });
        } else {
            holder.initBadge.setImageResource(R.drawable.style_listok_btn);
            // Rebinding in this state restarts the shared spin animation on this badge.
            holder.initBadge.startAnimation(spinAnim);
            holder.initBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callback != null) {
                        // Hands the profile id to the callback; markAdded is what later moves this
                        // row to the chat badge.
                        callback.onUserClick(item.user.profileId);
                    }
                }
            });
        }

        // profile picture
        holder.profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click)
                );

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("profile_id", item.user.profileId);
                intent.putExtra("profile_age", item.user.age);
                intent.putExtra("profile_username", item.user.username);
                context.startActivity(intent);
            }
        });

        // photoUrl is the same for every row, so this image always shows the signed-in user.
        Glide.with(context)
                .load(photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.userPhoto);

        // Both images use the empty thumbnail while loading and on failure.
        Glide.with(context)
                .load(item.user.photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.profilePhoto);

        return convertView;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    static class ListokHolder {
        ImageView initBadge;
        ImageView userPhoto;
        ImageView inListIcon;
        ImageView profilePhoto;

        TextView nameText;
        TextView userLoveText;
        TextView profileLoveText;
    }
}
