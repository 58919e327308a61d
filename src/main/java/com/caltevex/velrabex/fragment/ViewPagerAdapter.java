/*
 * Keeps a fixed list of ready-made fragments and serves pages from it by position.
 */
package com.caltevex.velrabex.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Pages of a ViewPager2: the fragments given, in their order; getFragment returns the same
 * instance that the pager shows at that position.
 */
public class ViewPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments;

    public ViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, Fragment... fragments) {
        super(fragmentActivity);
        // Arrays.asList wraps the varargs array at a fixed size, so pages cannot be added or
        // removed later.
        this.fragments = Arrays.asList(fragments);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public Fragment getFragment(int position) {
        // A position outside 0 to size minus 1 throws IndexOutOfBoundsException.
        return fragments.get(position);
    }
}
