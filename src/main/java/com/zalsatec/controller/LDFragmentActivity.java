package com.zalsatec.controller;
public class LDFragmentActivity extends BaseActivity {
}
