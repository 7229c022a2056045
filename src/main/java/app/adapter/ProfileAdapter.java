/*
 * Grid adapter that owns its rows in its own list and binds each to a photo, a name line and a
 * list icon. Selection state is three fields read together: the selectionMode flag, selectedItems
 * keyed by row position, and the contextual actionMode. A long press first toggles the pressed row
 * and then starts the action mode, so its subtitle already counts one. Leaving the mode, by
 * endSelection or by the system destroying the action mode, always clears both the flag and the
 * selection and redraws.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import image.RoundedCornersTransform;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import listener.PermissionCallback;
import model.UserItem2;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

/**
 * Grid adapter for the profile lists (likes, possible, not my taste, black list). A tap opens the
 * profile; a long press starts a multi-select action mode whose delete item removes the chosen
 * rows and hands their profile ids to the listener as action 1.
 */
public class ProfileAdapter extends ArrayAdapter<UserItem2> {
    /**
     * The rows live here, not in ArrayAdapter's storage (the super constructor gets no list), so
     * getCount, getItem and getItemId all read this list.
     */
    private final List<UserItem2> items = new ArrayList<>();
    private final Activity activity;
    private final LayoutInflater inflater;
    private PermissionCallback listener;
    /**
     * Keys are row positions, not profile ids; a key exists only while selected, so size() is the
     * selected count.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private boolean selectionMode = false;
    /**
     * Non-null only while the contextual bar shows; endSelection and onDestroyActionMode set it
     * back to null.
     */
    private ActionMode actionMode;

    public ProfileAdapter(Activity activity, int resource, GridViewWithHeaderAndFooter gridView) {
        super(activity, resource);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setListener(PermissionCallback listener) {
        this.listener = listener;
    }

    public void addItems(List<UserItem2> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Empties the rows without a redraw; the grid changes on the next notifyDataSetChanged,
        // for example from addItems.
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UserItem2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the profile id, so ids stay tied to profiles when rows shift.
        return items.get(position).profileId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final UserItem2 item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
            holder = new ViewHolder();
            holder.photo = convertView.findViewById(R.id.image);
            holder.listIcon = convertView.findViewById(R.id.image_inlist);
            holder.name = convertView.findViewById(R.id.grid_profile_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Resource 0 removes the online mark, which a recycled view may still carry from an
        // earlier row.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(item.online == 1 ? R.drawable.online : 0, 0, 0, 0);
        // For username "x", age 25 gives "x, 25"; age 0 gives just "x".
        holder.name.setText(item.username + (item.age != 0 ? ", " + item.age : ""));
        if (item.inList == 1) {
            holder.listIcon.setImageResource(R.drawable.in_whitelist);
        } else if (item.inList == 2) {
            holder.listIcon.setImageResource(R.drawable.in_blacklist);
        } else if (item.inList == 3) {
            holder.listIcon.setImageResource(R.drawable.in_blocklist);
        } else if (item.inList == 4) {
            holder.listIcon.setImageResource(R.drawable.ic_thumbs_new);
        } else {
            // Any inList value other than 1 to 4 clears the icon, so a recycled view does not keep
            // another row's icon.
            holder.listIcon.setImageResource(0);
        }
        // Set on every bind because the listeners capture this call's position and item; a
        // recycled view would otherwise act on its old row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleSelection(position);
                    if (actionMode != null) {
                        actionMode.setSubtitle("Выбрано: " + selectedItems.size());
                    }
                } else {
                    view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbprofile_click));
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("profile_id", item.profileId);
                    intent.putExtra("profile_age", item.age);
                    intent.putExtra("profile_username", item.username);
                    activity.startActivity(intent);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Once selection mode is on, a long press does nothing more; returning true
                // consumes it so no click follows.
                if (!selectionMode) {
                    toggleSelection(position);
                    startSelection();
                }
                return true;
            }
        });
        // Chosen on every bind, since a recycled view may still have a selected row's background.
        convertView.setBackgroundColor(activity.getResources().getColor(selectionMode && selectedItems.get(position)
                ? R.color.profile_card_background_check : R.color.profile_card_background));
        Glide.with(activity).load(item.photoUrl).placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty).transform(new RoundedCornersTransform(6)).into(holder.photo);
        return convertView;
    }

    private final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.im_photo_send_delete, menu);
            mode.setTitle("Удаление");
            mode.setSubtitle("Выбрано: " + selectedItems.size());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False: the menu is left as created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.deleteAll) {
                deleteSelected();
                // finish() leads to onDestroyActionMode, which ends the selection and clears it.
                mode.finish();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulled before endSelection so that it does not finish a mode that is already being
            // destroyed.
            actionMode = null;
            endSelection();
        }
    };

    private void toggleSelection(int position) {
        // The key is deleted rather than set to false, so size() counts only selected rows.
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyDataSetChanged();
    }

    private void startSelection() {
        selectionMode = true;
        notifyDataSetChanged();
        actionMode = activity.startActionMode(actionCallback);
    }

    /** Leaves the selection mode (its action mode too), keeping every row. */
    public void endSelection() {
        if (actionMode != null) {
            // Copied and nulled before finish() because finish() calls onDestroyActionMode, which
            // calls endSelection again; the nested call then skips finish and only resets the
            // state.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
        selectionMode = false;
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void deleteSelected() {
        List<UserItem2> chosen = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            // Rows are collected as objects before any removal, since removing shifts positions:
            // with rows 1 and 3 of 5 selected, removing row 1 first would make position 3 point at
            // the former row 4.
            chosen.add(items.get(selectedItems.keyAt(i)));
        }
        if (chosen.isEmpty()) {
            return;
        }
        String[] ids = new String[chosen.size()];
        for (int i = 0; i < chosen.size(); i++) {
            // Removes the first element equal to the chosen row.
            items.remove(chosen.get(i));
            ids[i] = String.valueOf(chosen.get(i).profileId);
        }
        notifyDataSetChanged();
        if (listener != null) {
            // Ids go as strings, e.g. profiles 17 and 42 become {"17", "42"}, with null in the
            // second argument.
            listener.onRequestPermissionsResult(1, null, ids);
        }
    }

    /**
     * Holds the three views found once at inflation; it is kept as the row's tag and reused when
     * the row is recycled.
     */
    static class ViewHolder {
        ImageView photo;
        ImageView listIcon;
        TextView name;
    }
}
