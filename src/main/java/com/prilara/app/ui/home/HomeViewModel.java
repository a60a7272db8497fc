package com.prilara.app.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * 首页 ViewModel（首页数据目前直接由 HomeFragment 读取，这里不保存状态）
 */
public class HomeViewModel extends ViewModel {

    public HomeViewModel() {
    }
}
