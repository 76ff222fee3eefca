/*
 * Lists the speech voice packages: each row shows the name and formatted size, marks the voice in
 * use, and shows a download state. The adapter holds the caller's SpeakerInfo list itself. refresh
 * writes the stored percent and download flag from the speaker table into those same objects, then
 * redraws. getView turns percent and the download flag into one of four state labels.
 */
package com.tallatix.android.view.reader.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.model.SpeakerInfo;

import java.util.List;

/**
 * The speech plugin's voice packages: name, size and download state. refresh reads the download
 * progress back from the speaker table.
 */
public class SpeakerListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list itself, not a copy; refresh changes its elements in place.
     */
    private final List<SpeakerInfo> speakers;
    // id of the voice in use; it is marked in the list
    private final String selectedId;

    public SpeakerListAdapter(Context context, List<SpeakerInfo> speakers, String selectedId) {
        this.context = context;
        this.speakers = speakers;
        this.selectedId = selectedId;
    }

    /**
     * Speakers with no stored record keep the values they already had.
     */
    public void refresh() {
        SpeakerDao dao = new SpeakerDao();
        for (SpeakerInfo speaker : speakers) {
            SpeakerInfo stored = dao.getSpeaker(speaker.getID());
            if (stored != null) {
                speaker.setPercent(stored.getPercent());
                speaker.setDownload(stored.isDownload());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return speakers == null ? 0 : speakers.size();
    }

    @Override
    public Object getItem(int position) {
        return speakers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // The binding below reads the name at child 0 and the state at child 1, so the order of
        // the addView calls must stay.
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = AppUtils.dpToPx(16);
            row.setPadding(padding, padding, padding, padding);
            TextView name = new TextView(context);
            name.setTextSize(16);
            name.setTextColor(Color.parseColor("#333333"));
            TextView state = new TextView(context);
            state.setTextSize(14);
            state.setTextColor(Color.parseColor("#999999"));
            // The name takes the width left over, pushing the state text to the right edge.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(state);
        } else {
            row = (LinearLayout) convertView;
        }
        SpeakerInfo speaker = speakers.get(position);
        TextView name = (TextView) row.getChildAt(0);
        TextView state = (TextView) row.getChildAt(1);
        String label = speaker.getName() + "（" + FileUtil.formatFileSize(speaker.getSize()) + "）";
        // Checks the id for null before equals; a speaker matching selectedId gets a check mark
        // after its name.
        if (speaker.getID() != null && speaker.getID().equals(selectedId)) {
            label += " ✓";
        }
        name.setText(label);
        // Checks run in this order: 100 % or more shows downloaded even if the download flag is
        // still set, then downloading with the percent, then paused when some percent exists, and
        // otherwise the plain download label. Percent 40 with the flag off shows "已暂停 40%".
        if (speaker.getPercent() >= 100) {
            state.setText("已下载");
        } else if (speaker.isDownload()) {
            state.setText("下载中 " + speaker.getPercent() + "%");
        } else if (speaker.getPercent() > 0) {
            state.setText("已暂停 " + speaker.getPercent() + "%");
        } else {
            state.setText("下载");
        }
        return row;
    }
}
