/*
 * Supplies the library's three ViewPager2 pages; each is an AllMaterialsFragment filtered by the
 * type string at the same index in TAB_TYPES.
 */
package com.prilara.app.ui.library.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.prilara.app.ui.library.pages.AllMaterialsFragment;

/**
 * 素材库分页：全部 / 视频 / 音频 三个页面。
 * 页面的 itemId 就是位置，LibraryFragment 按标签 "f" + 位置 找到当前页。
 */
public class LibraryPagerAdapter extends FragmentStateAdapter {

    /**
     * The array order fixes the page positions, and its length fixes the page count.
     */
    private static final String[] TAB_TYPES = {"all", "video", "audio"};

    public LibraryPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return AllMaterialsFragment.newInstance(TAB_TYPES[position]);
    }

    @Override
    public int getItemCount() {
        return TAB_TYPES.length;
    }
}
