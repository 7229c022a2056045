/*
 * Backs a list of conversations, one row per DialogItem, with three row layouts chosen by the
 * item's type: 0 incoming, 1 outgoing, 2 with new messages. Items arrive through addItems and
 * change through removeById and updateItem, which then call notifyDataSetChanged. getView binds
 * the item at a position into a recycled row, using a DialogHolder kept in the row's tag to avoid
 * repeated view lookups. Tapping a row's avatar opens ProfileActivity for that item's profile.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.util.GenderHelper;
import model.DialogItem;
import image.RoundedCornersTransform;
import listener.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

/**
 * Keeps its own list of DialogItem and overrides getCount, getItem and getItemId, so the storage
 * inherited from ArrayAdapter is never filled.
 */
public class DialogListAdapter extends ArrayAdapter {

    DialogActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    private GenderHelper genderFormatter = new GenderHelper();
    /**
     * Rebuilt for every bound row in getView: ", " plus the age, or empty when the age is 0.
     */
    private String countSuffix = "";
    private List<DialogItem> items = new ArrayList<>();

    /**
     * Three view types match the type values 0, 1 and 2 that getItemViewType returns, so the
     * ListView only hands getView a recycled row built for the same type. Every item's type must
     * be one of these three.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public DialogListAdapter(Context context, int textViewResourceId, DialogActionListener listener) {
        super(context, textViewResourceId);
        this.context = context;
        this.listener = listener;

        // Created once and reused for every row inflation.
        this.inflater = LayoutInflater.from(context);
    }

    // attachments and system messages get the system title color
    private boolean isAttachment(String kind) {
        // Matches the four fixed captions exactly, so any other text, including a longer caption,
        // gets the normal color. The argument must not be null, because equals is called on it.
        if (kind.equals("Прикреплена фотография") ||
                kind.equals("Прикреплена картинка") ||
                kind.equals("Сообщение системы") ||
                kind.equals("Голосовое сообщение"))
            return true;
        else return false;
    }

    /**
     * Appends without checking for duplicates, so adding the same profile twice shows two rows.
     */
    public void addItems(List<DialogItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    /**
     * Removes only the first row whose profileId matches. On an empty list nothing happens, and no
     * refresh is issued.
     */
    public void removeById(int id) {
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).profileId == id) {
                    items.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list without notifying the view; the change shows on the next notify, for
     * example from addItems.
     */
    @Override
    public void clear() {
        items.clear();
    }

    /**
     * Returns 0 when the position is past the end, so 0 also serves as the "no profile" value for
     * callers.
     */
    public int getIdAt(int position) {
        if (items.size() > position) {
            try {
                return items.get(position).profileId;
            } catch (ArrayIndexOutOfBoundsException e) {
                return 0;
            }
        } else return 0;
    }

    /**
     * Only when isUnread is 1 is the matching row rewritten: it becomes type 0 (incoming) with the
     * new text. For example, updateItem(42, "hi", 1) moves profile 42's row to the incoming
     * layout. Any other isUnread value only triggers a refresh.
     */
    public void updateItem(int id, String message, int isUnread) {
        if (items.size() > 0) {
            if (isUnread == 1) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).profileId == id) {
                        items.get(i).type = 0;
                        items.get(i).lastMessage = message;
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }


    /**
     * Past the end, this falls back to the first item rather than failing. For example, size 3 and
     * position 5 give item 0. On an empty list it returns null.
     */
    @Override
    public Object getItem(int position) {
        if (items.size() > position)
            return items.get(position);
        else if (items.size() != 0)
            return items.get(0);
        else return null;
    }


    /**
     * The row id is the dialog id, not the profile id that removeById and updateItem match on.
     */
    @Override
    public long getItemId(int position) {
        DialogItem item = items.get(position);
        return (long) item.dialogId;
    }

    // получить тип элемента (входящие/исходящие/новые сообщения)
    @Override
    public int getItemViewType(int position) {
        // The ListView uses this value to pick which recycled row to pass back. It changes when
        // updateItem rewrites the type to 0.
        int t = items.get(position).type;
        return t;
    }

    // связываем данные с view
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final DialogItem item = (DialogItem) getItem(position);


        DialogHolder holder;


        // A row is inflated only when no recycled one is given. Its layout follows the item's
        // type, and layId stays 0 for any other type.
        if (convertView == null) {

            int layId = 0;

            if (item.type == 0) {
                layId = R.layout.item_list_dialogs_incoming;
            } else if (item.type == 1) {
                layId = R.layout.item_list_dialogs_outgoing;
            } else if (item.type == 2) {
                layId = R.layout.item_list_dialogs_newpm;
            }

            convertView = inflater.inflate(layId, parent, false);

            holder = new DialogHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.image);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
            holder.nameView = (TextView) convertView.findViewById(R.id.grid_profile_name);

            // The font is loaded from assets only when a new row is inflated. Recycled rows keep
            // the typeface already set.
            Typeface tfm = Typeface.createFromAsset(context.getAssets(), "fonts/rmedium.ttf");
            holder.nameView.setTypeface(tfm);

            holder.dateView = (TextView) convertView.findViewById(R.id.txt_dialog_date);
            holder.messageBar = (RelativeLayout) convertView.findViewById(R.id.relativ_lay_msg);

            // Only the views that exist in this type's layout are looked up. The holder fields for
            // the other two types stay null, which is why the binding below branches on the same
            // type.
            if (item.type == 1) {
                holder.readStatusView = (TextView) convertView.findViewById(R.id.txt_dialog_status);
                holder.sendTitleView = (TextView) convertView.findViewById(R.id.txt_dialog_title_send);
            } else if (item.type == 2) {
                holder.newPmView = (TextView) convertView.findViewById(R.id.txt_dialog_newpm);
                holder.newPmCountView = (TextView) convertView.findViewById(R.id.txt_dialog_numnewpm);
            } else if (item.type == 0) {
                holder.lastPmView = (TextView) convertView.findViewById(R.id.txt_dialog_lastpm_of);
                holder.inTitleView = (TextView) convertView.findViewById(R.id.txt_dialog_title_in);
            }
            convertView.setTag(holder);
        } else {
            holder = (DialogHolder) convertView.getTag();
        }

        // --------------------- title color
        boolean isAttach = isAttachment(item.lastMessage);

        if (item.type == 1) {

            // A readStatus of 1 means read and shows the read time. A value of 2 and every other
            // value both show the "not yet read" text, but with different check icons.
            if (item.readStatus == 1) {
                holder.readStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.convolist_halfcheck, 0, 0, 0);
                // byGender chooses between the feminine and masculine verb form using item.gender.
                holder.readStatusView.setText(genderFormatter.byGender(item.gender, "прочитала", "прочитал") + " " + item.readTime);
            } else if (item.readStatus == 2) {
                holder.readStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.convolist_halfcheck_pre, 0, 0, 0);
                holder.readStatusView.setText(genderFormatter.byGender(item.gender, "еще не прочитала", "еще не прочитал"));
            } else {
                holder.readStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.convolist_check, 0, 0, 0);
                holder.readStatusView.setText(genderFormatter.byGender(item.gender, "еще не прочитала", "еще не прочитал"));
            }

            holder.sendTitleView.setText(item.lastMessage);

            // Attachments and system messages take the system color; anything else takes this
            // layout's own title color. The color is set on every bind so a recycled row never
            // keeps its old color.
            if (!isAttach)
                holder.sendTitleView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_send));
            else
                holder.sendTitleView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_system));

        } else if (item.type == 2) {

            holder.newPmCountView.setText(item.newCount);
            holder.newPmView.setText(item.lastMessage);

            if (!isAttach)
                holder.newPmView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_newpm));
            else
                holder.newPmView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_system));

        } else if (item.type == 0) {

            // The label for the sender of the last message uses the gendered pronoun.
            holder.lastPmView.setText(genderFormatter.byGender(item.gender, "последнее от нее", "последнее от него"));
            holder.inTitleView.setText(item.lastMessage);

            if (!isAttach)
                holder.inTitleView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_in));
            else
                holder.inTitleView.setTextColor(context.getResources().getColor(R.color.txt_dialog_title_system));

        }

        // status icon

        if (item.inList == 1) {
            // inList values 1, 2 and 3 show the white, black and block list badges.
            holder.statusIcon.setImageResource(R.drawable.in_whitelist);
        } else if (item.inList == 2) {
            holder.statusIcon.setImageResource(R.drawable.in_blacklist);
        } else if (item.inList == 3) {
            holder.statusIcon.setImageResource(R.drawable.in_blocklist);
        } else {
            // Any other value sets resource 0, which clears the image so a recycled row loses its
            // old badge.
            holder.statusIcon.setImageResource(0);
        }

        // The online dot is set or cleared on every bind for the same recycling reason.
        if (item.online == 1) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
        } else {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // For example, age 25 gives ", 25" and the name shows as "username, 25", while age 0 gives
        // just the name.
        countSuffix = item.age != 0 ? ", " + Integer.toString(item.age) : "";

        // Only incoming and new-message rows (types 0 and 2) get the highlighted background;
        // outgoing rows always use the default. The else branches reset recycled rows.
        if (item.highlighted == 1) {
            if (item.type == 0 || item.type == 2)
                holder.messageBar.setBackgroundColor(context.getResources().getColor(R.color.msg_power_bg));
            else
                holder.messageBar.setBackgroundColor(context.getResources().getColor(R.color.txt_dialog_bg));
        } else holder.messageBar.setBackgroundColor(context.getResources().getColor(R.color.txt_dialog_bg));

        holder.dateView.setText(item.date);

        holder.nameView.setText(item.username + countSuffix);

        // A new listener is attached on every bind, capturing this row's item, so a recycled
        // avatar opens the profile it currently shows.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click));

                // ProfileActivity receives the id, age and username under these three extra keys.
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("profile_id", item.profileId);
                intent.putExtra("profile_age", item.age);
                intent.putExtra("profile_username", item.username);
                context.startActivity(intent);
            }
        });

        // Returning false leaves the long press unconsumed.
        holder.avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Glide loads the photo asynchronously into the reused ImageView, showing the empty
        // thumbnail while loading and on failure, with rounded corners of radius 6.
        Glide.with(context)
                .load(item.photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.avatar);

        return convertView;
    }


    /**
     * Cached views for one row. Which of the type-specific fields are set depends on the type the
     * row was inflated for.
     */
    static class DialogHolder {
        ImageView avatar;
        ImageView statusIcon;
        TextView nameView;
        TextView dateView;
        TextView readStatusView;
        TextView sendTitleView;
        TextView inTitleView;
        TextView newPmView;
        TextView newPmCountView;
        TextView lastPmView;
        RelativeLayout messageBar;
    }

}
