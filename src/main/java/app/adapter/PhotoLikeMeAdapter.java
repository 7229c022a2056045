/*
 * Adapts photo likes to a ListView in a compact card that shows the liked photo and an HTML
 * caption with the other user's name and optional comment; a tap opens that user's
 * ProfileActivity. A long press enters selection mode, where taps toggle positions in a
 * SparseBooleanArray and an ActionMode offers deletion. Deleting removes the selected LikeItems
 * from the backing list and passes their ids to the PermissionCallback, and closing the action
 * mode runs endSelection to reset the selection and redraw the cards.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import model.LikeItem;
import image.RoundedCornersTransform;
import listener.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class PhotoLikeMeAdapter extends ArrayAdapter<LikeItem> {
	/**
	 * Backing list for getCount, getItem and getItemId in place of the ArrayAdapter storage; fill
	 * it through addItems.
	 */
	private List<LikeItem> items                    = new ArrayList<LikeItem>();
	private Context context;
	private LayoutInflater inflater;
	private PermissionCallback listener;
    private ListView listView;
    /**
     * Position keys of selected rows only; unselected positions are removed, so size() equals the
     * number selected.
     */
    private SparseBooleanArray selectedItems;
	private boolean selectionMode         = false;
	private ActionMode actionMode;

	public PhotoLikeMeAdapter(Context context, int textViewResourceId, ListView lv) {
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
		// The holder keeps the looked-up child views so a recycled row skips findViewById; all
		// content and listeners are reset below for the new position.
		ViewHolderMe holder;
		final LikeItem item       = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_likephoto_me, parent, false);
			holder = new ViewHolderMe();
			holder.card = (LinearLayout) convertView.findViewById(R.id.search_card);
			holder.photo = (ImageView) convertView.findViewById(R.id.image_likephoto);
			holder.message = (TextView) convertView.findViewById(R.id.txt_likephoto_emo);
			holder.viewed = (TextView) convertView.findViewById(R.id.txt_user_viewed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderMe) convertView.getTag();
		}
		// The username is wrapped in bold and the comment in italics, on separate lines after a
		// fixed caption; an empty comment leaves out the italic line.
		if (!item.comment.equals("")) {
			holder.message.setText(Html.fromHtml("Вам понравилась фотография<br><b>" + item.user.username + "</b><br><i>" + item.comment + "</i>"));
		} else {
			holder.message.setText(Html.fromHtml("Вам понравилась фотография<br><b>" + item.user.username + "</b>"));
		}
		// нажатие на карточку
		holder.card.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// In selection mode a tap toggles the row and refreshes the subtitle count;
				// otherwise it animates the card and opens the profile with id, age and username
				// extras.
				if(selectionMode){
					toggleSelection(position);
					if(actionMode != null){
						actionMode.setSubtitle("Выбрано: " + getSelectedCount());
					}else{
						startSelection();
					}
				} else {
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
					// Consuming the long press stops the tap listener from also toggling the row;
					// the subtitle shows 1 for this first selection.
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
		// Highlights a row only while selection mode is on and its position is stored.
		if(selectionMode && isSelected(position)){
			holder.card.setBackgroundColor(context.getResources().getColor(R.color.profile_card_background_check));
		} else {
			holder.card.setBackgroundColor(context.getResources().getColor(R.color.profile_card_background));
		}
		// загрузка фото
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

	public void addItems(List<LikeItem> newItems) {
		// New items go after the existing ones, then the list redraws.
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public LikeItem getItem(int position) {
		return items.get(position);
	}

	static class ViewHolderMe {
		LinearLayout   card;
		ImageView      photo;
		TextView       message;
		TextView       viewed;
	}

	/**
	 * Callback for the delete action bar; deleteAll builds the selected items, deletes them, and
	 * finishes the mode.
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
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
				case R.id.deleteAll:
					int size = PhotoLikeMeAdapter.this.getSelectedCount();
					if(size > 0) {
						// Walks the SparseBooleanArray in key order and fills the array with the
						// items at true positions; since only true entries exist, it fills
						// completely. Example: positions 0 and 3 give the items at 0 and 3.
						LikeItem[] likeItems = new LikeItem[size];
						int x = 0;
						SparseBooleanArray selected = PhotoLikeMeAdapter.this.getSelectedItems();
						for (int i = 0; i < selected.size(); i++) {
							if (selected.valueAt(i)) {
								likeItems[x] = PhotoLikeMeAdapter.this.getItem(selected.keyAt(i));
								x++;
							}
						}
						if (likeItems[0] != null) {
							PhotoLikeMeAdapter.this.deleteItems(likeItems);
						}
					}
					// Finishing calls onDestroyActionMode and so endSelection, which drops the
					// selection keyed by positions that the deletion has shifted.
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
			// Keeps the adapter state in step when the mode is closed from outside, such as by the
			// back button.
			PhotoLikeMeAdapter.this.endSelection();
		}
	};

	private int getSelectedCount(){
		return selectedItems.size();
	}

	private SparseBooleanArray getSelectedItems(){
		return selectedItems;
	}

	private boolean isSelected(int position){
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
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	// нажали на карточку - активируем выбор объектов
	private void startSelection(){
		// Requires an Activity context; the null check means only the first call opens the action
		// mode.
		if(actionMode == null){
			selectionMode = true;
			notifyDataSetChanged();
			actionMode = ((Activity) context).startActionMode(actionCallback);
		}
	}
	// отключаем выбор
	public void endSelection(){
		if(selectionMode || actionMode != null){
			// The fields are cleared before finish, so the nested call back into endSelection from
			// onDestroyActionMode finds both cleared and returns at once.
			ActionMode mode = actionMode;
			actionMode = null;
			selectionMode = false;
			if(mode != null){
				mode.finish();
			}
			resetSelection();
			notifyDataSetChanged();
		}
	}

	private void deleteItems(LikeItem[] likeitems) {
		int size = likeitems.length;
		if(size > 0) {
			String[] likePhotoIds = new String[size];
			for(int i = 0; i < size; i++){
				// Removes each item by equality, so later removals are unaffected by earlier index
				// shifts; ids are collected as strings in the same order.
				items.remove(likeitems[i]);
				likePhotoIds[i] = String.valueOf(likeitems[i].id);
			}
			if (listener != null) {
				// The listener receives request code 1, a null second argument and the removed
				// ids; without a listener only the local list changes.
				listener.onRequestPermissionsResult(1, null, likePhotoIds);
			}
		}
		notifyDataSetChanged();
	}
	public void setListener(PermissionCallback listener) {
		this.listener = listener;
	}
}
