/*
 * Lays out a profile's photos in a RecyclerView. Every photo received goes into allItems, but only
 * those with isAvatar 0 go into visibleItems, which alone drives the count, the binding and the
 * clicks. addItems appends a batch and setItems replaces both lists; both then refresh the grid.
 * The first cell inflates its own layout and later cells share another. Taps are passed to an
 * optional ClickListener set through setListener.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import image.RoundedCornersTransform;

import java.util.ArrayList;

import model.ProfilePhoto;
import listener.ClickListener;
import ru.obrivik.web.R;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {

    /**
     * A subset of allItems in the same order, holding only photos with isAvatar 0; grid positions
     * index this list.
     */
    private ArrayList<ProfilePhoto> visibleItems;
    private ArrayList<ProfilePhoto> allItems;
    private ClickListener listener;
    private Context context;

    public PhotoGridAdapter(Activity activity){
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();
        this.context = activity;
    }

    /**
     * Example: a batch with isAvatar values 0, 1, 0 grows allItems by three and visibleItems by
     * two.
     */
    public void addItems(ArrayList<ProfilePhoto> items){
        this.allItems.addAll(items);
        if(items.size() > 0){
            // only photos with status 0 are shown
            for(int i=0; i<items.size(); i++) {
                if (items.get(i).isAvatar == 0){
                    this.visibleItems.add(items.get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<ProfilePhoto> items){
        // Both lists are emptied first, so a replace keeps no photos from an earlier call.
        this.visibleItems.clear();
        this.allItems.clear();
        this.allItems.addAll(items);
        if(items.size() > 0){
            // only photos with status 0 are shown
            for(int i=0; i<items.size(); i++) {
                if (items.get(i).isAvatar == 0){
                    this.visibleItems.add(items.get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both lists without requesting a redraw; the grid changes only on a later notify,
     * such as the one in addItems or setItems.
     */
    public void clear(){
        visibleItems.clear();
        allItems.clear();
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, final int position) {
        Glide.with(context)
                .load(visibleItems.get(position).thumbUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.photo);
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing; the index passed points into
                // visibleItems, not allItems.
                if(listener != null){
                    listener.onItemClick(position, visibleItems);
                }
            }
        });
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Only position 0 gets type 0 from getItemViewType, so the first photo alone uses the
        // image2 layout.
        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_profile_image2, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_profile_image, parent, false);
        }
        return new PhotoViewHolder(itemView);
    }

    public void setListener(ClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    // the first item uses its own layout
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.img_profile_photo_thumb);
        }
    }

}
