/*
 * Binds a list of NotificationConfigItem to rows that show each area's name and active types. Rows
 * are recycled: a view holder built on first inflation is stored in the row's tag and reused to
 * skip findViewById on later binds. Both the delete button and the row body report clicks through
 * the single OnOptionClick callback, passing the clicked view and the item's area id. The list is
 * kept by reference, not copied, so a caller that changes it must notify the adapter before the
 * rows match again.
 */
package pt.pridaria.avisos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pridaria.avisos.R;
import pt.pridaria.avisos.dto.NotificationConfigItem;

public class NotificationsConfigsAdapter extends BaseAdapter {
    private final ArrayList<NotificationConfigItem> _configs;
    private final LayoutInflater mInflater;
    private final OnOptionClick _onOptionClick;

    public interface OnOptionClick {
        /**
         * The view is the clicked widget, either the delete button or the row content, so an
         * implementation can tell the two actions apart by the view's id.
         */
        void onOptionClick(View view, String districtId);
    }

    public NotificationsConfigsAdapter(final Context context, ArrayList<NotificationConfigItem> configs, OnOptionClick onOptionClick) {
        _configs = configs;
        _onOptionClick = onOptionClick;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return _configs.size();
    }

    @Override
    public Object getItem(final int position) {
        return _configs.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it follows the row's place in the list rather than the
        // item itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ItemViewHolder holder;
        // A null convertView means no row is available to recycle; only then is the layout
        // inflated and the holder created.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_notification_config_item, parent, false);
            holder = new ItemViewHolder();
            holder.tv_area = convertView.findViewById(R.id.tv_area);
            holder.tv_types = convertView.findViewById(R.id.tv_types);
            holder.ib_delete = convertView.findViewById(R.id.ib_delete);
            holder.rl_content = convertView.findViewById(R.id.rl_content);
            convertView.setTag(holder);
        } else {
            // A recycled row always carries the holder set in the branch above, so the tag cast
            // holds as long as no other code replaces the tag.
            holder = (ItemViewHolder) convertView.getTag();
        }

        NotificationConfigItem info = _configs.get(position);

        holder.tv_area.setText(info.getAreaName());
        holder.tv_types.setText(info.getActiveTypes());

        // Listeners are set again on every bind, because a recycled row would otherwise keep the
        // listener of the position it showed before.
        holder.ib_delete.setOnClickListener(v -> {
            // The item is looked up by position when the click happens, not when the row is bound,
            // so the list must still hold that index at click time.
            _onOptionClick.onOptionClick(v, ((NotificationConfigItem) getItem(position)).getAreaID());
        });

        // Tapping the row body fires the same callback as the delete button; only the view
        // argument differs.
        holder.rl_content.setOnClickListener(v -> {
            _onOptionClick.onOptionClick(v, ((NotificationConfigItem) getItem(position)).getAreaID());
        });

        return convertView;
    }

    private static class ItemViewHolder {
        TextView tv_area;
        TextView tv_types;
        ImageButton ib_delete;
        RelativeLayout rl_content;
    }
}
