/*
 * Screen showing the activity_messages layout; all behaviour comes from CobraBaseActivity.
 */
package com.tordefen.mobile.messagesmodule;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_messages)
public class MessagesActivity extends CobraBaseActivity {

}
