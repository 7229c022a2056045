/*
 * Adapts a list of photo likes to a ListView, binding each LikeItem's user (name, age, online
 * state, list icon, avatar) and liked photo into a recycled card, and opening ProfileActivity on a
 * tap. A long press switches to selection mode: tapped positions go into a shared
 * SparseBooleanArray, an ActionMode shows the count, and its delete action removes the chosen
 * items from the backing list and passes their ids to the registered PermissionCallback. Finishing
 * the action mode calls endSelection, which clears the selection and turns selection mode off, so
 * the cards redraw without highlights.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import model.LikeItem;
import image.RoundedCornersTransform;
import listener.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class PhotoLikeAdapter extends ArrayAdapter<LikeItem> {
	/**
	 * Backing list for getCount, getItem and getItemId; the ArrayAdapter superclass storage is not
	 * used, so items must be added through addItems.
	 */
	private List<LikeItem> items                    = new ArrayList<LikeItem>();
	private Context context;
	private LayoutInflater inflater;
	private PermissionCallback listener;
    private ListView listView;
    /**
     * Keys are list positions; only selected positions are stored (deselecting deletes the key),
     * so size() is the selected count.
     */
    private SparseBooleanArray selectedItems;
	/**
	 * Read by getView and the click listeners to choose between opening a profile and toggling
	 * selection.
	 */
	private boolean selectionMode         = false;
	/**
	 * Non-null while the delete action bar is shown; startSelection uses it to avoid starting a
	 * second one.
	 */
	private ActionMode actionMode;
	/**
	 * Scratch value rebuilt for every bound row in getView; it carries nothing between rows.
	 */
	private String ageSuffix              = "";

	public PhotoLikeAdapter(Context context, int textViewResourceId, ListView lv) {
		super(context, textViewResourceId);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		listView = lv;
		selectedItems = new SparseBooleanArray();
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field and listener below is set on each call, including the
		// empty cases, or a reused card would keep the previous row's values.
		ViewHolder holder;
		final LikeItem item       = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_likephoto, parent, false);
			holder = new ViewHolder();
			holder.card = (RelativeLayout) convertView.findViewById(R.id.search_card);
			holder.avatar = (ImageView) convertView.findViewById(R.id.image);
			holder.listIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
			holder.photo = (ImageView) convertView.findViewById(R.id.image_likephoto);
			holder.date = (TextView) convertView.findViewById(R.id.txt_medialike_date);
			holder.name = (TextView) convertView.findViewById(R.id.list_profile_name);
			holder.message = (TextView) convertView.findViewById(R.id.txt_likephoto_emo);
			holder.viewed = (TextView) convertView.findViewById(R.id.txt_user_viewed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (item.user.online == 1) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// Age 0 yields no suffix: age 25 gives "Name, 25", age 0 gives just "Name".
		if (item.user.age != 0) {
			ageSuffix = ", " + Integer.toString(item.user.age);
		} else {
			ageSuffix = "";
		}
		holder.name.setText(item.user.username + ageSuffix);
		holder.date.setText(item.date);
		// A non-empty comment is shown under a fixed caption; an empty one gives a different fixed
		// caption. A null comment would throw here.
		if (!item.comment.equals("")) {
			holder.message.setText("Cчитает, что Вы здесь\n" + item.comment);
		} else {
			holder.message.setText("Понравилась фотография");
		}
		// Codes 1 to 4 each pick their own drawable; any other value sets resource 0 to clear the
		// icon left on a recycled card.
		if (item.user.inList == 1) {
			holder.listIcon.setImageResource(R.drawable.in_whitelist);
		} else if (item.user.inList == 2) {
			holder.listIcon.setImageResource(R.drawable.in_blacklist);
		} else if (item.user.inList == 3) {
			holder.listIcon.setImageResource(R.drawable.in_blocklist);
		} else if (item.user.inList == 4) {
			holder.listIcon.setImageResource(R.drawable.ic_thumbs_new);
		} else {
			holder.listIcon.setImageResource(0);
		}
		// нажатие на карточку
		holder.card.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// In selection mode a tap toggles this position and updates the subtitle count;
				// position is captured as final, so the listener is replaced on each bind.
				if(selectionMode){
					toggleSelection(position);
					if(actionMode != null){
						actionMode.setSubtitle("Выбрано: " + getSelectedCount());
					}else{
						startSelection();
					}
				} else {
					// Outside selection mode the card plays the click animation and opens the
					// profile, passing id, age and username as extras.
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click);
					view.startAnimation(myFadeInAnimation);
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("profile_id", item.user.profileId);
					intent.putExtra("profile_age", item.user.age);
					intent.putExtra("profile_username", item.user.username);
					context.startActivity(intent);
				}
			}
		});
		// The long-click listener is attached only outside selection mode. In selection mode it is
		// cleared, so a long press falls through to the tap handler.
		if(!selectionMode) {
			// долгое нажатие на карточку
			holder.card.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View view) {
					// Returning true consumes the long press so the tap listener does not also
					// fire; the subtitle is set to 1 because this press makes the first selection.
					toggleSelection(position);
					startSelection();
					if(actionMode != null){
						actionMode.setSubtitle("Выбрано: 1");
					}
					return true;
				}
			});
		} else {
			holder.card.setOnLongClickListener(null);
		}
		// The highlight depends on both flags, so after endSelection resets the selection every
		// card returns to the plain background.
		if(selectionMode && isSelected(position)){
			holder.card.setBackgroundColor(context.getResources().getColor(R.color.profile_card_background_check));
		} else {
			holder.card.setBackgroundColor(context.getResources().getColor(R.color.profile_card_background));
		}
		// загрузка аватара и фото
		Glide.with(context).load(item.user.photoUrl).placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).transform(new RoundedCornersTransform(6)).into(holder.avatar);
		Glide.with(context).load(item.photoUrl).placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).transform(new RoundedCornersTransform(6)).into(holder.photo);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Appends rather than replaces, so paging can add more items; notifyDataSetChanged redraws the
	 * list.
	 */
	public void addItems(List<LikeItem> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public LikeItem getItem(int position) {
		return items.get(position);
	}

	static class ViewHolder {
		RelativeLayout card;
		ImageView      avatar;
		ImageView      photo;
		ImageView      listIcon;
		TextView       message;
		TextView       date;
		TextView       name;
		TextView       viewed;
	}

	/**
	 * Drives the delete action bar opened by startSelection; its only handled menu item is
	 * deleteAll.
	 */
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.im_photo_send_delete, menu);
			mode.setTitle("Удаление");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed, so it keeps what
			// onCreateActionMode inflated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
				case R.id.deleteAll:
					int size = PhotoLikeAdapter.this.getSelectedCount();
					if(size > 0) {
						// Collects the items at the stored positions in key order; because only
						// true entries are kept, x reaches size. Example: positions 2 and 5
						// selected gives an array of the items at 2 and 5.
						LikeItem[] likeItems = new LikeItem[size];
						int x = 0;
						SparseBooleanArray selected = PhotoLikeAdapter.this.getSelectedItems();
						for (int i = 0; i < selected.size(); i++) {
							if (selected.valueAt(i)) {
								likeItems[x] = PhotoLikeAdapter.this.getItem(selected.keyAt(i));
								x++;
							}
						}
						if (likeItems[0] != null) {
							PhotoLikeAdapter.this.deleteItems(likeItems);
						}
					}
					// Finishing the mode runs onDestroyActionMode, which clears the selection, so
					// stale positions do not outlive the removed items.
					mode.finish();
					break;
				default:
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mode.setSubtitle("");
			PhotoLikeAdapter.this.endSelection();
		}
	};

	private int getSelectedCount(){
		return selectedItems.size();
	}

	private SparseBooleanArray getSelectedItems(){
		return selectedItems;
	}

	private boolean isSelected(int position){
		// Returns false for positions with no entry.
		return selectedItems.get(position);
	}
	private void toggleSelection(int position){
		setItemSelected(position, !selectedItems.get(position));
	}
	private void setItemSelected(int position, boolean isSelected){
		if(isSelected){
			selectedItems.put(position, true);
		}else{
			selectedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	private void resetSelection(){
		// Replaces the array rather than clearing it; getSelectedItems callers holding the old one
		// keep its contents.
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	// нажали на карточку - активируем выбор объектов
	private void startSelection(){
		// The context must be an Activity for this cast; the null check keeps repeated calls from
		// opening a second action mode.
		if(actionMode == null){
			selectionMode = true;
			notifyDataSetChanged();
			actionMode = ((Activity) context).startActionMode(actionCallback);
		}
	}
	// отключаем выбор
	public void endSelection(){
		// Clears the action mode, the selection flag and the selected positions, then redraws the
		// cards unhighlighted; it is also reached from onDestroyActionMode.
		if(selectionMode || actionMode != null){
			actionMode.finish();
			actionMode = null;
			selectionMode = false;
			resetSelection();
			notifyDataSetChanged();
		}
	}

	private void deleteItems(LikeItem[] likeitems) {
		int size = likeitems.length;
		if(size > 0) {
			String[] likePhotoIds = new String[size];
			for(int i = 0; i < size; i++){
				// List.remove(Object) removes the first equal element, so removal does not depend
				// on positions shifting as earlier items go.
				items.remove(likeitems[i]);
				likePhotoIds[i] = String.valueOf(likeitems[i].id);
			}
			if (listener != null) {
				// The removed ids, as strings, are handed to the listener with request code 1 and
				// a null second argument; with no listener the items are removed locally only.
				listener.onRequestPermissionsResult(1, null, likePhotoIds);
			}
		}
		// Runs even for an empty array, so the list always redraws.
		notifyDataSetChanged();
	}
	public void setListener(PermissionCallback listener) {
		this.listener = listener;
	}
}
