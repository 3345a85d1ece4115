package com.zalsatec.controller;
public class BasePreviewActivity extends BaseActivity {
}
