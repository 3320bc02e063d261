/*
 * Stand-in host (the chat client cannot be had here): a chat screen. It only logs the arrival of new
 * messages and reads how many messages a forward preview shows.
 */
package org.telegram.ui;

import android.content.SharedPreferences;
import android.util.Log;

import org.telegram.ui.ActionBar.BaseFragment;

public class ChatActivity extends BaseFragment {
    public void didReceiveNewMessages() {
        Log.d("ChatActivity", "ChatActivity didReceiveNewMessages start");
    }

    public int previewForwardMessagesCount(SharedPreferences preferences) {
        return preferences.getInt("PreviewForwardMessagesCount", 1);
    }
}
