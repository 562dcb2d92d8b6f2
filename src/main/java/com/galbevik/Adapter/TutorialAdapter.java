/*
 * Pages tutorial screens: each position gets a new TutorialFragment, with the list's integer at
 * that position passed under "img_url". The page count is the list size.
 */
package com.galbevik.Adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galbevik.Fragment.TutorialFragment;

import java.util.ArrayList;

public class TutorialAdapter extends FragmentStatePagerAdapter{

    ArrayList<Integer> arrayList;
    public TutorialAdapter(FragmentManager fm, ArrayList<Integer> getBanner) {
        super(fm);
        arrayList=getBanner;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment=new TutorialFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("img_url",arrayList.get(i));
        fragment.setArguments(bundle);
        return  fragment;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }
}
