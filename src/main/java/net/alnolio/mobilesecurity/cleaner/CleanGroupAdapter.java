/*
 * Shows the cleaner's scan results as a two-level list, with each CacheSection as a group row and
 * each of its CacheGroups as a child row, both read by position from the list passed in. Row
 * checkboxes write straight into the model's delete flags, which the clean step later reads. Child
 * checkboxes are tracked by the group they show, so toggling a section row can also update the
 * visible children. Rows are recycled, so each bind replaces the listener before it sets the
 * checkbox state.
 */
package net.alnolio.mobilesecurity.cleaner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.alnolio.mobilesecurity.R;
import net.alnolio.mobilesecurity.common.FileUtils;

public class CleanGroupAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Held by reference, so flag changes made through this adapter are seen by the owner of the
     * list, and positions index straight into it.
     */
    ArrayList<Cleaner.CacheSection> mSections;
    /**
     * Keyed by CacheGroup identity, since CacheGroup does not override equals or hashCode. The
     * removal in getChildView keeps at most one entry per checkbox.
     */
    HashMap<Cleaner.CacheGroup, CheckBox> groupCheckBoxes = new HashMap<Cleaner.CacheGroup, CheckBox>();

    public CleanGroupAdapter(Context context, ArrayList<Cleaner.CacheSection> groups) {
        mContext = context;
        mSections = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mSections.get(groupPosition).getGroups().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the child's position within its section, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only a new row is inflated here; a reused row skips this step and is fully rebound
            // below.
            convertView = inflator.inflate(R.layout.fragment_clean_entry, null);
        }

        final Cleaner.CacheGroup group = mSections.get(groupPosition).getGroups().get(childPosition);

        TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView textViewFilesCount = (TextView) convertView.findViewById(R.id.textViewFilesCount);
        TextView textViewSize = (TextView) convertView.findViewById(R.id.textViewSize);
        ImageView imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
        CheckBox checkBoxDelete = (CheckBox) convertView.findViewById(R.id.checkBoxDelete);
        // Replaced on every bind before setChecked further down. When that call fires the
        // listener, it writes this group's own flag back to it and not the flag of the group the
        // recycled row showed before.
        checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                group.setDelete(isChecked);
            }
        });

        Map.Entry<String, String> size = FileUtils.formatSize(group.sizeinBytes);
        textViewTitle.setText(group.name);
        // File groups show the folder holding their one file, e.g. /sdcard/Download for
        // /sdcard/Download/a.apk. App and folder groups show a count, which is 0 for folder groups
        // because they hold only a directory.
        if (group.type == Cleaner.GroupType.File && group.getFiles().size() > 0) {
            textViewFilesCount.setText(group.getFiles().get(0).getParentFile().getAbsolutePath());
        } else {
            textViewFilesCount.setText(mContext.getResources().getString(R.string.service_cleaner_files_count, group.getFiles().size()));
        }
        // formatSize returns a number and unit pair, joined here with a space; the activity shows
        // the same pair in two separate views.
        textViewSize.setText(size.getKey() + " " + size.getValue());
        checkBoxDelete.setChecked(group.delete);
        if (group.img != null) {
            imageViewLogo.setImageDrawable(group.img);
        }

        // Records the checkbox currently showing this group so the section toggle can update it,
        // after dropping the group it showed before on a recycled row.
        // Children never drawn have no entry; their flag is still set by section.setDelete.
        groupCheckBoxes.values().remove(checkBoxDelete);
        groupCheckBoxes.put(group, checkBoxDelete);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSections.get(groupPosition).getGroups().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mSections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.fragment_clean_group, null);
        }

        final Cleaner.CacheSection section = mSections.get(groupPosition);

        TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView textViewFilesCount = (TextView) convertView.findViewById(R.id.textViewFilesCount);
        TextView textViewSize = (TextView) convertView.findViewById(R.id.textViewSize);
        CheckBox checkBoxDelete = (CheckBox) convertView.findViewById(R.id.checkBoxDelete);

        // Also set before setChecked below, so a recycled row's earlier listener cannot change a
        // different section. That setChecked shows the section's own flag, which leaves the
        // children's choices as they are.
        checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On a real toggle, section.setDelete updates every group's flag, including groups
                // never drawn. Only children that have a recorded checkbox are then re-checked,
                // and each one's own listener writes the same value again.
                if (isChecked == section.getDelete())
                    return;
                section.setDelete(isChecked);

                for (Cleaner.CacheGroup group : section.getGroups()) {
                    CheckBox c = groupCheckBoxes.get(group);
                    if (c != null) {
                        c.setChecked(isChecked);
                    }
                }
            }
        });

        Map.Entry<String, String> size = FileUtils.formatSize(section.getSize());
        textViewTitle.setText(section.name);
        textViewFilesCount.setText(mContext.getResources().getString(R.string.service_cleaner_items_count, section.getGroups().size()));
        textViewSize.setText(size.getKey() + " " + size.getValue());
        checkBoxDelete.setChecked(section.getDelete());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
