/*
 * Sets up the main screen so that the bottom navigation bar drives the navigation controller of
 * the hosted fragment: tapping an item switches the destination shown in the host.
 */
package com.prilara.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 主页面：底部导航（首页、创作、素材库、我的）切换各个标签页。
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // setContentView must run first so this fragment exists in the manager; the cast needs the
        // layout's host view to be a NavHostFragment.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        NavigationUI.setupWithNavController(navView, navHostFragment.getNavController());
    }
}
