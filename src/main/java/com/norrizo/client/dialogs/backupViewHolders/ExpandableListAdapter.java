/*
 * Shows a list of header strings as expandable groups, with each header's child strings taken from
 * a map keyed by that header. A group position indexes the header list; a child position indexes
 * the list the map holds for that group's header. The constructor keeps the caller's list and map
 * as they are, without copying them. Header rows and child rows each inflate their own layout
 * once. After that, a holder stored in the row's tag lets recycled rows skip findViewById.
 */
package com.norrizo.client.dialogs.backupViewHolders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norrizo.client.R;

import java.util.HashMap;
import java.util.List;

/**
 * Backup groups (headers) and the backup names under each. Every name is selectable, so the
 * restore dialog gets child clicks.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater layoutInflater;
    private final List<String> groupHeaders;
    private final HashMap<String, List<String>> childrenByHeader;

    static class GroupViewHolder {
        TextView title;
    }

    static class ChildViewHolder {
        TextView name;
    }

    public ExpandableListAdapter(Context context, List<String> groupHeaders, HashMap<String, List<String>> childrenByHeader) {
        this.layoutInflater = LayoutInflater.from(context);
        this.groupHeaders = groupHeaders;
        this.childrenByHeader = childrenByHeader;
    }

    @Override
    public int getGroupCount() {
        return groupHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as zero children, so the group expands empty
        // instead of throwing.
        List<String> children = childrenByHeader.get(groupHeaders.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no null check here. For a header missing from the map, the count above is 0, so
        // the list asks for no child positions.
        return childrenByHeader.get(groupHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions. Child ids repeat across groups (the first child of every group
        // has id 0), and ids shift when the lists change, so they are not reported as stable.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.backup_list_group, parent, false);
            holder = new GroupViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.backupGroupTitle);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was inflated, so only its text
            // is replaced.
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.title.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.backup_list_item, parent, false);
            holder = new ChildViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.backupItemName);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.name.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
