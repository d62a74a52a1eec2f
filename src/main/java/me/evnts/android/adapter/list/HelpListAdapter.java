/*
 * List adapter that pairs each title with the subtitle at the same index. Each row uses the
 * platform two-line item layout, and a ViewHolder caches the two text views so recycled rows skip
 * the lookups.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import me.evnts.android.R;

public class HelpListAdapter extends ArrayAdapter<String> {
    
    private String[] mSubtitles;

    /**
     * The arrays must be the same length because getView reads mSubtitles[pos] for every title
     * position. A mismatch throws AssertionError; the field is already assigned by then.
     */
    public HelpListAdapter(Context ctx, String[] titles, String[] subtitles) {
        super(ctx, 0, titles);
        this.mSubtitles = subtitles;
        if (titles.length != subtitles.length) {
            throw new AssertionError();
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        if (view == null) {
            holder = new ViewHolder();
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            holder.mTitle = (TextView) view.findViewById(android.R.id.text1);
            holder.mSubtitle = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder from the inflate branch, so only the text
            // and colors are rebound.
            holder = (ViewHolder) view.getTag();
        }

        final Resources res = getContext().getResources();
        final String title = getItem(pos);
        final String subtitle = mSubtitles[pos];

        holder.mTitle.setText(title);
        holder.mSubtitle.setText(subtitle);
        // Colors are set on every bind, recycled rows included, so every row gets the same title
        // and subtitle colors.
        holder.mTitle.setTextColor(res.getColor(R.color.primary_text));
        holder.mSubtitle.setTextColor(res.getColor(R.color.secondary_text));

        return view;
    }

    private static class ViewHolder {
        TextView mTitle;
        TextView mSubtitle;
    }
}
