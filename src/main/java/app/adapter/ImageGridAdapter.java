/*
 * Feeds a grid of user thumbnails from its own list of UserItem2 records rather than the
 * ArrayAdapter's internal storage, so getCount, getItem and getItemId are overridden to read that
 * list. Callers append a batch with addItems or empty the list with clear, and each asks the grid
 * to redraw. getView recycles rows through a holder stored in the view tag. It then fills in the
 * name with an online marker and age, a list-status icon, a rounded photo loaded with Glide, and a
 * tap handler that opens ProfileActivity for that user.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;

import model.UserItem2;
import image.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class ImageGridAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Scratch text that every getView call rebuilds before use, so its value never carries over
     * from one row to the next.
     */
    private String ageSuffix = "";
    /**
     * Owned by the adapter; addItems copies entries in with addAll, so later adds or removes on
     * the caller's list do not reach the grid.
     */
    private List<UserItem2> items;

    public ImageGridAdapter(Context context, int resource) {
        super(context, resource);

        items = new ArrayList<>();

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addItems(List<UserItem2> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void clear(){
        items.clear();
        notifyDataSetChanged();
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
        // The profile id serves as the row id; an empty list yields 0.
        if(items.size() > 0) {
            return items.get(position).profileId;
        }else{
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final UserItem2 item = items.get(position);

        final ImageGridViewHolder holder;

        // A null convertView means there is no recycled row, so the row is inflated and its child
        // lookups are cached in a holder on the tag; recycled rows then skip findViewById.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
            holder = new ImageGridViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.image);
            holder.listIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
            holder.name = (TextView) convertView.findViewById(R.id.grid_profile_name);

            convertView.setTag(holder);
        }else{
            holder = (ImageGridViewHolder) convertView.getTag();
        }

        // Both branches are needed because a recycled view keeps the previous row's drawable;
        // online 1 puts the marker to the left of the name.
        if(item.online == 1){
            holder.name.setCompoundDrawablesWithIntrinsicBounds( R.drawable.online, 0, 0, 0 );
        }else{
            holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        }

        // Age 0 means no age is shown: username "user" with age 25 becomes "user, 25", and with
        // age 0 it stays "user".
        if(item.age != 0){
            ageSuffix = ", " + Integer.toString(item.age);
        }else{
            ageSuffix = "";
        }
        holder.name.setText(item.username + ageSuffix);

        // Codes 1 to 4 each pick an icon; any other value clears it with resource 0, so a recycled
        // row drops its old icon.
        if(item.inList == 1){
            holder.listIcon.setImageResource(R.drawable.in_whitelist);
        }else if(item.inList == 2){
            holder.listIcon.setImageResource(R.drawable.in_blacklist);
        }else if(item.inList == 3){
            holder.listIcon.setImageResource(R.drawable.in_blocklist);
        }else if(item.inList == 4){
            holder.listIcon.setImageResource(R.drawable.ic_thumbs_new);
        }else{
            holder.listIcon.setImageResource(0);
        }

        // The listener is set again on every bind and captures this row's item, so a recycled view
        // opens the current profile; id, age and username travel as extras under fixed keys.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click));
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                profileIntent.putExtra("profile_id", item.profileId);
                profileIntent.putExtra("profile_age", item.age);
                profileIntent.putExtra("profile_username", item.username);
                context.startActivity(profileIntent);
            }
        });

        // The placeholder shows while loading and on failure, and a new into() on the same
        // ImageView replaces any earlier request made for a recycled row.
        Glide.with(context)

                .load(item.photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.photo);

        return convertView;
    }

    static class ImageGridViewHolder {
        ImageView photo;
        ImageView listIcon;
        TextView name;
    }

}
