package com.prilara.app.ui.home.adapters;

/**
 * 功能特性列表适配器（首页目前未展示功能特性列表）
 */
public class FeatureAdapter {
}
