/*
 * Feeds an expandable list in which each group is a label string and its children are the warnings
 * listed under it. The constructor splits a Pair into two parallel lists: the label at _groups
 * index i heads the warnings at _warns index i, so both lists must have the same length and order.
 * Group and child rows each keep a separate view holder in the row tag so recycled rows skip view
 * lookups. Children can't be selected, so the list only displays them.
 */
package pt.pridaria.avisos.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.pridaria.avisos.R;
import pt.pridaria.avisos.dto.IPMAWarning;

public class WarnsForDistrictListAdapter extends BaseExpandableListAdapter {
    private final Context _context;
    private final ArrayList<String> _groups;
    private final ArrayList<ArrayList<IPMAWarning>> _warns;
    private final LayoutInflater _mLayoutInflater;

    /**
     * Both lists are kept by reference, so later changes to them show only after the adapter is
     * notified.
     */
    public WarnsForDistrictListAdapter(Context context, Pair<ArrayList<String>, ArrayList<ArrayList<IPMAWarning>>> content) {
        _context = context;
        _mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _groups = content.first;
        _warns = content.second;
    }

    @Override
    public int getGroupCount() {
        return _groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group index looks up the matching inner list. For example, with labels [A, B] and
        // warnings [[w1, w2], [w3]], group 0 has 2 children and group 1 has 1; a group without a
        // matching inner list throws IndexOutOfBoundsException.
        return _warns.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._warns.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, so ids can't tell children apart; hasStableIds returning false
        // keeps the list from relying on them.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // A null convertView means a new group row must be inflated and its holder created;
        // otherwise the holder from the tag is reused.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = _mLayoutInflater.inflate(R.layout.adapter_warning_groupitem, parent, false);
            holder.tv_day = convertView.findViewById(R.id.tv_day);
            convertView.setTag(holder);
        } else {
            // The cast assumes a recycled group row is only ever handed back to getGroupView,
            // never to getChildView.
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Groups are stored as strings, so the cast from getGroup always succeeds.
        holder.tv_day.setText((String) getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // Child rows follow the same inflate-once, reuse-holder pattern as group rows, with their
        // own holder type.
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = _mLayoutInflater.inflate(R.layout.adapter_warning_item, parent, false);
            holder.tv_type = convertView.findViewById(R.id.tv_type);
            holder.tv_descr = convertView.findViewById(R.id.tv_descr);
            holder.tv_valid = convertView.findViewById(R.id.tv_valid);
            holder.iv_icon = convertView.findViewById(R.id.iv_icon);
            holder.ll_content = convertView.findViewById(R.id.ll_content);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        IPMAWarning warning = (IPMAWarning) getChild(groupPosition, childPosition);

        // The tint goes on the ll_content container rather than the recycled root, and it is set
        // on every bind so a reused row never keeps the previous warning's color.
        holder.ll_content.setBackgroundColor(warning.getLevelColor(_context, true));
        holder.tv_type.setText(warning.getTypeName());
        holder.tv_descr.setText(warning.getText());
        // Start and end dates fill the validity format string's two placeholders in order.
        holder.tv_valid.setText(_context.getString(
                R.string.warnigs_valid_info,
                GGDateTimeUtils.getFormatedDateTime(_context, warning.getStartDate()),
                GGDateTimeUtils.getFormatedDateTime(_context, warning.getEndDate())
        ));
        holder.iv_icon.setImageResource(warning.getIcon());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false leaves child rows unselectable, so child clicks are not reported as
        // selections.
        return false;
    }

    private static class GroupViewHolder {
        TextView tv_day;
    }

    private static class ChildViewHolder {
        TextView tv_type;
        TextView tv_descr;
        TextView tv_valid;
        ImageView iv_icon;
        LinearLayout ll_content;
    }
}
