/*
 * Shows guests grouped by date: each outer row is a GuestGroup with a title and a GridView, whose
 * thumbnails come from a ThumbGridAdapter built anew on every bind. A long press on a thumbnail
 * starts selection mode and a contextual action mode; taps then toggle thumbnails, tracked in
 * selections by group index and thumbnail position. The delete action collects the selected
 * guests' guestIds, removes those guests and any group left empty, and passes the ids to the
 * PermissionCallback with request code 1. The overridden notifyDataSetChanged renumbers each
 * group's index so the selection keys keep matching row positions.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.bumptech.glide.Glide;

import app.util.AppUtils;
import model.Guest;
import model.GuestGroup;
import image.RoundedCornersTransform;
import listener.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class GuestListAdapter extends ArrayAdapter {


    /**
     * Holds only the grid adapter built by the most recent getView call.
     */
    ThumbGridAdapter gridAdapter;
    private Context context;
    private LayoutInflater inflater;
    private List<GuestGroup> items = new ArrayList<>();

    private PermissionCallback listener;

    /**
     * While true, thumbnails show check marks and taps toggle selection instead of opening
     * profiles.
     */
    private boolean selectionMode = false;
    private ActionMode actionMode;
    /**
     * The key is a group's index (a ThumbGridAdapter's ownerPosition); the value holds the
     * selected thumbnail positions in that group.
     */
    ArrayMap<Integer, SparseBooleanArray> selections = new ArrayMap<>();


    @Override
    public int getViewTypeCount() {
        // All outer rows share the same layout.
        return 1;
    }

    public GuestListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;

        this.inflater = LayoutInflater.from(context);
    }

    public void addItems(List<GuestGroup> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    // keeps each group's stored position in sync with its index
    @Override
    public void notifyDataSetChanged() {

        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).index = i;
            }
        }

        super.notifyDataSetChanged();
    }


    /**
     * Empties the list without notifying the view.
     */
    @Override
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
        // Because of the renumbering, this id equals the position.
        GuestGroup group = items.get(position);
        return (long) group.index;
    }

    // связываем данные с view
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final GuestGroup group = items.get(position);
        final int groupIndex = group.index;
        GuestHolder holder;


        if (convertView == null) {

            int layId = R.layout.item_list_guests;

            convertView = inflater.inflate(layId, parent, false);

            holder = new GuestHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.txt_guests_divider);
            holder.gridView = (GridView) convertView.findViewById(R.id.gridView_guests);
            convertView.setTag(holder);
        } else {
            holder = (GuestHolder) convertView.getTag();
        }

        holder.titleView.setText(group.date);

        // A fresh grid adapter per bind means that every outer refresh redraws each grid from
        // group.guests and the current selection state.
        gridAdapter = new ThumbGridAdapter(context, 0, holder.gridView, groupIndex);
        gridAdapter.setListener(listener);

        gridAdapter.addItems(group.guests);

        holder.gridView.setAdapter(gridAdapter);

        return convertView;
    }

    /**
     * A non-static inner class, so it reads the outer selectionMode, actionMode and selections and
     * calls the outer selection methods directly.
     */
    class ThumbGridAdapter extends ArrayAdapter<Guest> {

        private Context context;
        private GridView gridView;
        private LayoutInflater inflater;
        private List<Guest> items = new ArrayList<>();

        private String countSuffix = "";

        private PermissionCallback listener;

        /**
         * The owning group's index, used as the key into the outer selections map.
         */
        private int ownerPosition;

        public ThumbGridAdapter(Context context, int textViewResourceId, GridView gridView, int ownerPosition) {
            super(context, textViewResourceId);
            this.context = context;
            this.gridView = gridView;

            this.inflater = LayoutInflater.from(context);

            this.ownerPosition = ownerPosition;
        }

        /**
         * Called once on each fresh instance from the outer getView.
         */
        public void addItems(List<Guest> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void clear() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Guest getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the guest's profileId.
            return items.get(position).profileId;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Guest item = getItem(position);
            ThumbHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ThumbHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.image);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
                holder.nameView = (TextView) convertView.findViewById(R.id.grid_profile_name);
                convertView.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
            }


            if (item.online == 1) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // For example, age 31 shows "username, 31", while age 0 shows just the name.
            countSuffix = item.age != 0 ? ", " + Integer.toString(item.age) : "";
            holder.nameView.setText(item.username + countSuffix);


            // In selection mode the status icon becomes a checked or unchecked box in place of the
            // list badge.
            if (selectionMode) {
                if (isSelected(ownerPosition, position))
                    holder.statusIcon.setImageResource(R.drawable.ic_checked);
                else
                    holder.statusIcon.setImageResource(R.drawable.ic_notchecked);
            } else {

                // Values 1 to 3 are list badges and 4 shows the new-guest mark. Any other value
                // clears the image by setting resource 0.
                if (item.inList == 1) {
                    holder.statusIcon.setImageResource(R.drawable.in_whitelist);
                } else if (item.inList == 2) {
                    holder.statusIcon.setImageResource(R.drawable.in_blacklist);
                } else if (item.inList == 3) {
                    holder.statusIcon.setImageResource(R.drawable.in_blocklist);
                } else if (item.inList == 4) {
                    holder.statusIcon.setImageResource(R.drawable.ic_thumbs_new);
                } else {
                    holder.statusIcon.setImageResource(0);
                }

            }


            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap in selection mode toggles this thumbnail and updates the selected
                    // count in the action mode subtitle. If no action mode exists yet, one is
                    // started.
                    if (selectionMode) {
                        toggleSelection(ownerPosition, position);

                        if (actionMode != null) {
                            actionMode.setSubtitle("Выбрано: " + countSelected());
                        } else {
                            startSelection();
                        }
                    } else {
                        // Outside selection mode the tap animates the thumbnail and opens the
                        // profile with the same three extras used elsewhere.
                        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click));

                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("profile_id", item.profileId);
                        intent.putExtra("profile_age", item.age);
                        intent.putExtra("profile_username", item.username);
                        context.startActivity(intent);
                    }
                }
            });

            // The long-press listener is attached only outside selection mode.
            if (!selectionMode) {
                holder.avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press selects this thumbnail and enters selection mode, which
                        // sets the subtitle count to 1.
                        toggleSelection(ownerPosition, position);
                        startSelection();

                        if (actionMode != null) {
                            actionMode.setSubtitle("Выбрано: 1");
                        }

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
            }

            // Loads the thumbnail through Glide with the empty placeholder and rounded corners of
            // radius 6.
            Glide.with(context).load(item.photoUrl)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(holder.avatar);

            return convertView;
        }

        /**
         * The outer getView calls this with the outer listener; the value is only stored.
         */
        public void setListener(PermissionCallback listener) {
            this.listener = listener;
        }

        class ThumbHolder {
            ImageView avatar;
            ImageView statusIcon;
            TextView nameView;
        }
    }


    static class GuestHolder {
        GridView gridView;
        TextView titleView;
    }

    // multiple deleting =================================
    private boolean isSelected(int position, int subPosition) {
        // A missing group map gives false, and SparseBooleanArray.get also defaults to false for a
        // position it does not hold.
        SparseBooleanArray subMap = selections.get(position);
        if (subMap == null)
            return false;
        return subMap.get(subPosition);
    }


    /**
     * Deselecting deletes the entry instead of storing false, so each map's size() equals its
     * selected count. The outer notify rebuilds every grid so the check icons update.
     */
    private void setSelected(int position, int subPosition, boolean selected) {
        SparseBooleanArray subMap = selections.get(position);
        if (subMap == null)
            subMap = new SparseBooleanArray();
        if (selected) {
            subMap.put(subPosition, true);
        } else {
            subMap.delete(subPosition);
        }
        selections.put(position, subMap);
        notifyDataSetChanged();
    }

    /**
     * Adds up the map sizes. For example, group 0 holding {2, 5} and group 3 holding {1} gives 3.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < selections.size(); i++) {
            if (selections.valueAt(i) != null)
                count += selections.valueAt(i).size();
        }
        return count;
    }

    private void toggleSelection(int position, int subPosition) {
        SparseBooleanArray selectedIndexMap = selections.get(position);
        // With no map for the group, or an unselected position, the result is to select; otherwise
        // the position is deselected.
        boolean selected = selectedIndexMap == null || !selectedIndexMap.get(subPosition);
        setSelected(position, subPosition, selected);
    }

    /**
     * Passes request code 1 with null permissions and the deleted guestIds in the third argument.
     */
    private void reportDeleted(String[] reported) {
        if (listener != null) {
            listener.onRequestPermissionsResult(1, null, reported);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the whole map, dropping the selections in every group.
     */
    private void clearSelections() {
        selections = new ArrayMap<>();
        notifyDataSetChanged();
    }

    public void setListener(PermissionCallback listener) {
        this.listener = listener;
    }

    /**
     * Acts only when no action mode exists yet. selectionMode is set before the refresh so the
     * grids redraw with check boxes. The context must be an Activity because of the cast.
     */
    private void startSelection() {
        if (actionMode == null) {
            selectionMode = true;
            notifyDataSetChanged();
            actionMode = ((Activity) context).startActionMode(actionCallback);
        }
    }

    /**
     * Finishes the action mode, leaves selection mode and drops all selections, so the grids
     * return to list badges.
     */
    public void endSelection() {
        if (selectionMode || actionMode != null) {
            actionMode.finish();

            actionMode = null;
            selectionMode = false;
            clearSelections();
            notifyDataSetChanged();
        }
    }

    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            // Inflate a menu resource providing context menu items
            inflater.inflate(R.menu.im_photo_send_delete, menu);
            // The action bar is titled "Удаление" (deletion), and its subtitle later shows the
            // selected count.
            mode.setTitle("Удаление");

            return true;
        }

        // Runs whenever the mode closes, including after the delete action's finish, so every exit
        // path clears the selection state.
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            actionMode.setSubtitle("");
            endSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteAll:
                    int total = countSelected();


                    if (total > 0) {
                        // Sized by the selected count, for example 3 selected thumbnails give 3
                        // slots.
                        String iid[] = new String[total];

                        try {
                            int c = 0;

                            // batch request by positions
                            for (int i = selections.size() - 1; i >= 0; i--) {

                                SparseBooleanArray subMap = selections.valueAt(i);
                                GuestGroup group = items.get(selections.keyAt(i).intValue());

                                // A group is skipped when more positions are selected than it has
                                // guests.
                                if (subMap != null && (group.guests.size() >= subMap.size())) {
                                    for (int j = subMap.size() - 1; j >= 0; j--) {
                                        // batch request by sub-positions
                                        if (subMap.valueAt(j)) {
                                            // The guestId is recorded before the guest is removed
                                            // from its group.
                                            iid[c] = String.valueOf(group.guests.get(subMap
                                                    .keyAt(j)).guestId);

                                            group.guests.remove(group.guests.get(subMap
                                                    .keyAt(j)));
                                            c++;
                                        }

                                    }
                                }

                                // A group left empty is dropped. The notify triggered later
                                // through reportDeleted renumbers the remaining indexes.
                                if (group.guests.size() == 0) {
                                    items.remove(group);
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // An out-of-range index stops the loop and is logged; the ids
                            // collected so far are still reported below.
                            AppUtils.log("GuestThumbProfilesAdapter", "IndexOutOfBoundsException");
                        }

                        // Reports only when at least the first slot was filled.
                        if (iid[0] != null) {
                            reportDeleted(iid);
                        }
                    }
                    // Finishing the mode calls onDestroyActionMode, which ends selection and
                    // clears the map.
                    mode.finish();
                    break;
                default:
                    break;
            }

            return false;
        }
    };

}
