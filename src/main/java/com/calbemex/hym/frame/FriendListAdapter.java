package com.calbemex.hym.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbemex.hym.R;
import com.calbemex.lab.util.PicassoProvider;

import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FriendListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater layoutInflater;
    private List<JSONObject> data;
    private int[] sectionIndices;
    private String[] sectionLetters;

    public FriendListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * @param data           all rows, section after section
     * @param sectionIndices offset of each section's first row in data
     * @param sectionLetters each section's letter, shown as its header
     */
    public void setData(List<JSONObject> data, int[] sectionIndices, String[] sectionLetters) {
        this.data = data;
        this.sectionIndices = sectionIndices;
        this.sectionLetters = sectionLetters;
    }

    /**
     * Returns the position of the first row of the section whose letter equals letter, or -1
     * when no section has that letter. An empty section gives the offset of the next row, which
     * is getCount() when no rows follow.
     */
    public int getLetterPosition(String letter) {
        if (sectionLetters != null) {
            for (int i = 0; i < sectionLetters.length; i++) {
                if (sectionLetters[i].equals(letter)) {
                    return sectionIndices[i];
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_friend_list, parent, false);
            holder = new FriendViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }
        JSONObject item = data.get(position);
        holder.name.setText(item.optString("name"));
        String avatarUrl = item.optString("avatar");
        // Picasso rejects an empty path but shows the placeholder for null, so blank URLs
        // become null.
        avatarUrl = avatarUrl.trim();
        if (avatarUrl.length() == 0) {
            avatarUrl = null;
        }
        PicassoProvider.getInstance()
                .load(avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .fit()
                .into(holder.avatar);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_friend_list_header, parent, false);
        }
        ((TextView) convertView).setText(sectionLetters[getSectionIndex(position)]);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }

    /**
     * The section of a row is the last one starting at or before it, so an empty section,
     * which shares its offset with the next one, never owns a row.
     */
    private int getSectionIndex(int position) {
        int section = 0;
        for (int i = 0; i < sectionIndices.length; i++) {
            if (sectionIndices[i] <= position) {
                section = i;
            } else {
                break;
            }
        }
        return section;
    }

    private static class FriendViewHolder {
        private ImageView avatar;
        private TextView name;

        public FriendViewHolder(View itemView) {
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
