package app.eventlist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.v_2;

import java.util.List;

/**
 * d reports the list size and y returns the list element at a position. The list is held, not
 * copied.
 */
public class FragmentListPagerAdapter extends v_2 {
    private List<Fragment> fragments;

    public FragmentListPagerAdapter(m_2 fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int d() {
        return this.fragments.size();
    }

    @Override
    public Fragment y(int position) {
        return this.fragments.get(position);
    }
}
