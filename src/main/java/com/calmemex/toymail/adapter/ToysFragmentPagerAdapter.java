package com.calmemex.toymail.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.RelativeLayout;

import com.calmemex.toymail.fragment.PagerToyFragment;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.view.RoundedOrangeButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for toys screen.
 */
public class ToysFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Passed to every page fragment so edit clicks reach the owner of the pager.
     */
    public interface OnClickEditToyListener {

        public void onClickEditToy(Toy toy);

    }

    private ArrayList<Toy> mToys = new ArrayList<Toy>();
    /**
     * Fragments are created on first request per position and returned from this cache after that.
     */
    private ArrayList<Fragment> mFragments;
    private OnClickEditToyListener mListener;

    public ToysFragmentPagerAdapter(FragmentManager fm, OnClickEditToyListener pListener) {

        super(fm);
        mListener = pListener;
        mFragments = new ArrayList<Fragment>();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentForItemPosition(position);
    }

    private Fragment getFragmentForItemPosition(int position) {

        Fragment frag = null;

        if (mFragments.size() > position && mFragments.get(position) != null) {
            frag = mFragments.get(position);
        } else if (mToys != null && mToys.size() > position) {
            frag = PagerToyFragment.newInstance(mToys.get(position), mListener);
            // Pages can be asked for in any order, so the cache grows to the position first.
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            mFragments.set(position, frag);
        }

        // Null when position is beyond both the cache and the toy list.
        return frag;
    }

    /**
     * Every page is made again when the toy list changes, so no page keeps an old toy.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mToys.size();
    }

    private static class PagerItemHolder {
        public RelativeLayout container;
        public RoundedOrangeButton editButton;
    }

    /**
     * Replaces the toy list; the pages are made again for it.
     */
    public void addAll(List<Toy> toys) {

        mFragments.clear();
        mToys.clear();
        mToys.addAll(toys);
        this.notifyDataSetChanged();
    }
}
