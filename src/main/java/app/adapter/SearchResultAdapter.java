/*
 * Backs a list of search results with its own SearchProfile list instead of the ArrayAdapter
 * store, overriding count, item and id lookups to read it. The constructor reads the stored
 * user_pol preference once and picks the "viewed" label text for the rest of the adapter's life.
 * getView recycles rows through a holder. It then sets the name with age and online marker, the
 * questionnaire, either goals text or interest chips, program chips by type, a list-status icon,
 * the viewed label and a Glide photo. Tapping a card marks the profile as viewed and opens
 * ProfileActivity.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.util.GenderHelper;
import model.SearchProfile;
import image.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

public class SearchResultAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Scratch text that every getView call rebuilds before use.
     */
    private String ageSuffix = "";
    /**
     * Fixed at construction, so a later change to user_pol does not reach this adapter.
     */
    private String viewedText = "";
    private List<SearchProfile> items;
    private GenderHelper genderHelper;
    SharedPreferences prefs;
    /**
     * Stored gender value; -1 is the default read when the preference is missing.
     */
    int userPol;

    public SearchResultAdapter(Context context, int resource) {
        super(context, resource);

        items = new ArrayList<>();
        genderHelper = new GenderHelper();

        this.context = context;
        inflater = LayoutInflater.from(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        userPol = prefs.getInt("user_pol", -1);
        // A missing preference falls back to the neutral viewed string; otherwise
        // GenderHelper.byGender receives the stored value along with the female and male variants.
        if(userPol == -1){
            viewedText = context.getResources().getString(R.string.user_viewed);
        }else {
            viewedText = genderHelper.byGender(userPol, context.getResources().getString(R.string.user_viewed_female), context.getResources().getString(R.string.user_viewed_male) );
        }
    }

    public void addItems(List<SearchProfile> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void clear(){
        // Only empties the list and requests no redraw, unlike addItems, so the view refreshes on
        // the next notify.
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
        // The profile id doubles as the row id.
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SearchProfile profile = (SearchProfile) getItem(position);

        final SearchViewHolder holder;

        // On first use the row is inflated and all nine child views are cached in a holder kept in
        // the tag; recycled rows reuse that holder.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_list_search, parent, false);
            holder = new SearchViewHolder();
            holder.card = (RelativeLayout) convertView.findViewById(R.id.search_card);
            holder.photo = (ImageView) convertView.findViewById(R.id.image);
            holder.listIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
            holder.name = (TextView) convertView.findViewById(R.id.list_profile_name);
            holder.questionnaire = (TextView) convertView.findViewById(R.id.list_profile_anketa);
            holder.goals = (TextView) convertView.findViewById(R.id.list_profile_cel);
            holder.viewedLabel = (TextView) convertView.findViewById(R.id.txt_user_viewed);
            holder.interests = (FlowLayout) convertView.findViewById(R.id.flow_profile_interes);
            holder.programs = (FlowLayout) convertView.findViewById(R.id.flow_profile_programs);

            convertView.setTag(holder);
        }else{
            holder = (SearchViewHolder) convertView.getTag();
        }

        // Both branches set the left drawable because a recycled row keeps the last one it showed.
        if(profile.online == 1){
            holder.name.setCompoundDrawablesWithIntrinsicBounds( R.drawable.online, 0, 0, 0 );
        }else{
            holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        }
        // Age 0 hides the suffix; age 30 turns the name into "username, 30".
        if(profile.age != 0){
            ageSuffix = ", " + Integer.toString(profile.age);
        }else{
            ageSuffix = "";
        }
        holder.name.setText(profile.username + ageSuffix);
        holder.questionnaire.setText(profile.questionnaire);
        // goals must be non-null here; an empty string shows an italic placeholder in its place.
        if(!profile.goals.equals("")){
            holder.goals.setText(profile.goals);
        }else{
            holder.goals.setText(Html.fromHtml("<i>Цели не указаны</i>"));
        }

        // interests replace the goals text when present
        if(profile.interests != null && profile.interests.size() > 0){
            // Goals and interests are switched as a pair: when interests exist, the goals text
            // goes GONE and the interest flow becomes VISIBLE.
            if(holder.goals.getVisibility() == View.VISIBLE){
                holder.goals.setVisibility(View.GONE);
            }
            if(holder.interests.getVisibility() == View.GONE){
                holder.interests.setVisibility(View.VISIBLE);
            }
            // Chips left from the recycled row are removed before new ones are inflated, so the
            // chip count matches this profile; a common value of 1 gives a chip the
            // shared-interest background.
            holder.interests.removeAllViews();
            for (int j = 0; j < profile.interests.size(); j++) {
                LinearLayout interest = (LinearLayout) View.inflate(context, R.layout.item_grid_profile_interes, null);
                TextView interText = (TextView) interest.findViewById(R.id.txt_profile_interes);
                interText.setText(profile.interests.get(j).title);
                if (profile.interests.get(j).common == 1) {
                    interText.setBackgroundResource(R.drawable.style_profile_interes_obshee);
                }
                holder.interests.addView(interest);
            }
        }else{
            // With no interests, the goals text comes back and the interest flow is hidden in the
            // same step, undoing the swap made above.
            if(holder.goals.getVisibility() == View.GONE){
                holder.goals.setVisibility(View.VISIBLE);
                if(holder.interests.getVisibility() == View.VISIBLE){
                    holder.interests.setVisibility(View.GONE);
                }
            }
        }

        // type 1 is an event, type 2 a place, anything else a program
        if(profile.programs != null && profile.programs.size() > 0){
            // Chips are rebuilt on each bind after the old ones are removed; for example, an entry
            // with type 2 and similar 1 adds a places chip with the shared place background.
            if(holder.programs.getVisibility() == View.GONE){
                holder.programs.setVisibility(View.VISIBLE);
            }
            holder.programs.removeAllViews();
            for (int l = 0; l < profile.programs.size(); l++) {
                LinearLayout program;
                TextView pText;
                if (profile.programs.get(l).type == 1) {
                    program = (LinearLayout) View.inflate(context, R.layout.item_grid_profile_events, null);
                    pText = (TextView) program.findViewById(R.id.txt_profile_events);
                    pText.setText(profile.programs.get(l).title);
                    if (profile.programs.get(l).similar == 1) {
                        pText.setBackgroundResource(R.drawable.style_profile_event_obshee);
                    }
                } else if (profile.programs.get(l).type == 2) {
                    program = (LinearLayout) View.inflate(context, R.layout.item_grid_profile_places, null);
                    pText = (TextView) program.findViewById(R.id.txt_profile_places);
                    pText.setText(profile.programs.get(l).title);
                    if (profile.programs.get(l).similar == 1) {
                        pText.setBackgroundResource(R.drawable.style_profile_place_obshee);
                    }
                } else {
                    program = (LinearLayout) View.inflate(context, R.layout.item_grid_profile_programs, null);
                    pText = (TextView) program.findViewById(R.id.txt_profile_programs);
                    pText.setText(profile.programs.get(l).title);
                    if (profile.programs.get(l).similar == 1) {
                        pText.setBackgroundResource(R.drawable.style_profile_program_obshee);
                    }
                }
                holder.programs.addView(program);
            }
        }else{
            // A null or empty program list hides the flow, so a recycled row shows none of the
            // previous profile's chips.
            if(holder.programs.getVisibility() == View.VISIBLE){
                holder.programs.setVisibility(View.GONE);
            }
        }

        // Only codes 1 to 3 show an icon here; any other value, including 4, clears it with
        // resource 0.
        if(profile.inList == 1){
            holder.listIcon.setImageResource(R.drawable.in_whitelist);
        }else if(profile.inList == 2){
            holder.listIcon.setImageResource(R.drawable.in_blacklist);
        }else if(profile.inList == 3){
            holder.listIcon.setImageResource(R.drawable.in_blocklist);
        }else{
            holder.listIcon.setImageResource(0);
        }
        // Any positive viewed value shows the label, and 0 or below hides it, so a recycled row
        // does not keep a stale label.
        if(profile.viewed > 0) {
            holder.viewedLabel.setText(viewedText);
            holder.viewedLabel.setVisibility(View.VISIBLE);
        }else{
            holder.viewedLabel.setVisibility(View.GONE);
        }

        // Before the launch, the label is shown at once and the model's viewed is set to 1, so the
        // row keeps the label when it is bound again later.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.thumbprofile_click));
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                profileIntent.putExtra("profile_id", profile.id);
                profileIntent.putExtra("profile_age", profile.age);
                profileIntent.putExtra("profile_username", profile.username);
                holder.viewedLabel.setVisibility(View.VISIBLE);
                holder.viewedLabel.setText(viewedText);
                profile.viewed = 1;
                context.startActivity(profileIntent);
            }
        });

        // The placeholder covers both loading and failure; the photo gets a
        // RoundedCornersTransform of 6, as in the image grid.
        Glide.with(context)

                .load(profile.photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(holder.photo);

        return convertView;
    }

    /**
     * One holder per inflated row; getView fills its fields once and reads them on every later
     * bind.
     */
    static class SearchViewHolder {
        RelativeLayout card;
        ImageView photo;
        ImageView listIcon;
        TextView name;
        TextView questionnaire;
        TextView goals;
        TextView viewedLabel;
        FlowLayout interests;
        FlowLayout programs;
    }

}
