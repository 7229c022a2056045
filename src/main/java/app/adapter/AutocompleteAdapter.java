/*
 * Supplies autocomplete suggestions fetched over HTTP for a text field's dropdown. The Filter from
 * getFilter runs fetchSuggestions off the UI thread with the typed text. publishResults then swaps
 * in the shared suggestions list and notifies the view, and getItem, getCount and getView all read
 * that same list. urlParts carries the request prefix at index 0 and the JSON key of the result
 * array at index 1.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.util.AppUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.R;

public class AutocompleteAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Replaced wholesale by publishResults; getItem, getCount and getView read this field rather
     * than the superclass array passed to the constructor.
     */
    private ArrayList<String> suggestions = new ArrayList<>();
    private String[] urlParts;

    public AutocompleteAdapter(Context context, int resource, String[] urlParts) {
        super(context, resource, urlParts);
        inflater = LayoutInflater.from(context);
        this.urlParts = urlParts;
        this.context = context;
    }

    /**
     * Appends the URL-encoded input to urlParts[0], reads the whole response body as text, then
     * parses it as a JSON object whose array under key urlParts[1] holds the suggestion strings.
     * Returns null on a malformed URL or I/O failure, and an empty list when the body is empty.
     * For example the input "new york" is sent as "new+york".
     */
    private ArrayList<String> fetchSuggestions(String input, String[] urlParts) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        try {
            StringBuilder sb = new StringBuilder(urlParts[0] + URLEncoder.encode(input, "utf8"));
            URL url = new URL(sb.toString());

            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // load json stream
            int read;  char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) jsonResults.append(buff, 0, read);
        } catch (MalformedURLException e) {
            AppUtils.log("autocomplete", "Error processing Places API URL");
            return null;
        } catch (IOException e) {
            AppUtils.log("autocomplete", "Error connecting to Places API");
            return null;
        } finally {
            // The connection is released whether reading succeeded or failed; after this only the
            // buffered text is used.
            if (conn != null) conn.disconnect();
        }

        // stays null if parsing fails before the list is created, otherwise keeps what was read
        ArrayList<String> resultList = null;
        try {
            // if no results was found
            if(jsonResults.toString().equals("")) {
                return new ArrayList<>();
            }

            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A missing key raises JSONException, which the catch below logs before resultList is
            // returned.
            JSONArray predsJsonArray = (JSONArray) jsonObj.get(urlParts[1]);

            // Extract the results from the JSON array
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getString(i));
            }
        } catch (JSONException e) {
            AppUtils.log("autocomplete", "Cannot process JSON results");
        }
        return resultList;
    }


    @Override
    public String getItem(int index) {
        return suggestions.get(index);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Filter getFilter() {
        // Filter calls performFiltering on a worker thread, so the blocking network call does not
        // stall the UI; publishResults is delivered back on the UI thread.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                synchronized (filterResults) {
                    // A null constraint leaves values null and count 0, which publishResults
                    // treats as no results.
                    if (constraint != null) {
                        //  network call
                        ArrayList<String> list = fetchSuggestions(constraint.toString(), urlParts);

                        // save data
                        filterResults.values = list;
                        // A failed fetch returns null, reported here as count 0 so publishResults
                        // takes the invalidate branch.
                        filterResults.count = list == null ? 0 : list.size();
                    }

                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the list; with zero results the previous
                // suggestions stay in place and the view is told its data is invalid.
                if (results != null && results.count > 0) {
                    suggestions.clear();
                    suggestions = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Reuses the holder stored in the view's tag, so inflation and findViewById run only when
     * convertView is null; the text is rebound from suggestions on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AutocompleteHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_autocompleteinteres, parent, false);

            holder = new AutocompleteHolder();
            holder.label = convertView.findViewById(R.id.txt_item_autocomplete);
            holder.label.setTextColor(context.getResources().getColor(R.color.black));
            convertView.setTag(holder);
        } else {
            holder = (AutocompleteHolder) convertView.getTag();
        }

        holder.label.setText(suggestions.get(position));
        return convertView;
    }

    /**
     * Caches the row's label so recycled rows skip the view lookup.
     */
    static class AutocompleteHolder {
        TextView label;
    }
}
