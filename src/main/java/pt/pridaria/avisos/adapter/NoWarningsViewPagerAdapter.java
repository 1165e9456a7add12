/*
 * Supplies a pager with exactly one page, inflated from the empty warning item layout, which it
 * adds to the pager's container when the pager asks and removes when the pager discards it.
 */
package pt.pridaria.avisos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import pt.pridaria.avisos.R;

public class NoWarningsViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater _mLayoutInflater;

    public NoWarningsViewPagerAdapter(final Context context) {
        _mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is fixed at one, whatever data exists elsewhere, so this adapter can only ever
        // show its placeholder page.
        return 1;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // With a single page, any view the pager checks can only be that page, so no identity
        // comparison is made.
        return true;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup parent, final int position) {
        // Inflating with attachToRoot false and then calling addView lets the same view be
        // returned as the page key for destroyItem.
        View itemView = _mLayoutInflater.inflate(R.layout.adapter_warning_item_empty, parent, false);
        parent.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup parent, final int position, @NonNull final Object object) {
        // The object is the view returned by instantiateItem, so the cast requires the empty
        // layout's root element to be a TextView.
        parent.removeView((TextView) object);
    }
}
