/*
 * Shows profile photos only, as a RecyclerView grid backed by a list that grows through addItems,
 * with a full refresh after each add. Each bound cell loads its photo with Glide and rounds it
 * with a RoundedCornersTransform of 30. A tap opens ProfileActivity with that profile's id, age
 * and username as extras.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import model.SearchProfile;
import image.RoundedCornersTransform;

import java.util.ArrayList;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class InactiveSearchAdapter extends RecyclerView.Adapter<InactiveSearchAdapter.InactiveViewHolder> {

    /**
     * addItems appends to this list and nothing here clears it, so the count only grows.
     */
    private ArrayList<SearchProfile> items;
    private Context context;

    public InactiveSearchAdapter(Activity activity){
        items = new ArrayList<>();
        this.context = activity;
    }

    public void addItems(ArrayList<SearchProfile> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(InactiveViewHolder holder, final int position) {
        Glide.with(context)
                .load(items.get(position).photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(30))
                .into(holder.photo);

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                profileIntent.putExtra("profile_id", items.get(position).id);
                profileIntent.putExtra("profile_age", items.get(position).age);
                profileIntent.putExtra("profile_username", items.get(position).username);
                context.startActivity(profileIntent);
            }
        });

    }

    @Override
    public InactiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell inflates the same inactive layout; viewType is not used.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_search_inactive, parent, false);
        return new InactiveViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the single photo ImageView so that binding avoids a new lookup each time.
     */
    public static class InactiveViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;

        public InactiveViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.img_profile_photo_thumb);
        }
    }
}
