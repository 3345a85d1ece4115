/*
 * Reuses ReceiveShareFileSpaceActivity's behaviour unchanged under a separately declared activity
 * class.
 */
package com.zalsatec.controller.activity;

public class ViewUploadBoxActivity extends ReceiveShareFileSpaceActivity{
}
