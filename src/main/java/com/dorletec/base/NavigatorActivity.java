package com.dorletec.base;

import android.support.v7.app.AppCompatActivity;

/**
 * 页面基类
 */
public class NavigatorActivity extends AppCompatActivity {
}
