/*
 * Supplies the top-level tabs to a ViewPager through FragmentPagerAdapter, giving each position a
 * new fragment and a fixed title.
 */
package com.studio.popmusic.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.studio.popmusic.fragment.BestFragment;
import com.studio.popmusic.fragment.FavoriteFragment;
import com.studio.popmusic.fragment.FeaturedFragment;
import com.studio.popmusic.fragment.GenresFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Set by the caller. Positions past 3 have neither a title nor a fragment, so the value must
     * not exceed four.
     */
    private int numberOfTabs;
    private String[] tabTitles = new String[]{"Best", "Featured", "Genres", "Favorite"};

    public ViewPagerAdapter(FragmentManager fm, int numberOfTabs) {
        super(fm);
        this.numberOfTabs = numberOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, so each case builds a fresh instance.
        switch (position) {
            case 0:
                return new BestFragment();

            case 1:
                return new FeaturedFragment();

            case 2:
                return new GenresFragment();
            case 3:
                return new FavoriteFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }

}
