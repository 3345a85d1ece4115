/*
 * Reuses all behaviour of ReceiveShareFileSpaceActivity under a separate activity class.
 */
package com.zalsatec.controller.activity;

public class SendUploadBoxActivity extends ReceiveShareFileSpaceActivity {
}
