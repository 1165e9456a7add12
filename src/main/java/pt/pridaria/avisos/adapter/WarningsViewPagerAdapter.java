/*
 * Builds one pager page per IPMAWarning in the list. instantiateItem inflates a fresh page with no
 * recycling, tints its background with the warning level color, fills in the type, text, validity
 * range and icon, attaches the page to the container and returns the page view as its key.
 * destroyItem removes that same view again, and isViewFromObject matches pages to keys by
 * identity.
 */
package pt.pridaria.avisos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.pridaria.avisos.R;
import pt.pridaria.avisos.dto.IPMAWarning;

public class WarningsViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater _mLayoutInflater;
    private final ArrayList<IPMAWarning> _warns;
    private final Context _context;

    public WarningsViewPagerAdapter(final Context context, ArrayList<IPMAWarning> warns) {
        _context = context;
        _warns = warns;
        _mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The page count follows the list size on every call, so changing the list needs
        // notifyDataSetChanged before the pager sees it.
        return _warns.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup parent, final int position) {
        View itemView = _mLayoutInflater.inflate(R.layout.include_warning_item, parent, false);

        IPMAWarning warning = _warns.get(position);

        // The true flag gives the translucent level color, letting the page content stay readable
        // over it.
        itemView.setBackgroundColor(warning.getLevelColor(_context, true));

        ((TextView) itemView.findViewById(R.id.tv_type)).setText(warning.getTypeName());
        ((TextView) itemView.findViewById(R.id.tv_descr)).setText(warning.getText());
        ((TextView) itemView.findViewById(R.id.tv_valid)).setText(_context.getString(
                R.string.warnigs_valid_info,
                GGDateTimeUtils.getFormatedDateTime(_context, warning.getStartDate()),
                GGDateTimeUtils.getFormatedDateTime(_context, warning.getEndDate())
        ));
        ((ImageView) itemView.findViewById(R.id.iv_icon)).setImageResource(warning.getIcon());

        // The page is inflated without attaching, so it must be added here or the pager would have
        // nothing to display.
        parent.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup parent, final int position, @NonNull final Object object) {
        // The key is the view from instantiateItem, so the cast requires include_warning_item's
        // root element to be a LinearLayout.
        parent.removeView((LinearLayout) object);
    }
}
