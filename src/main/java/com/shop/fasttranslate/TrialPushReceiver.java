/*
 * Filters pushes from the push SDK so only inbox notifications for an account the application
 * accepts are shown, and forwards arrived notifications so an open chat can sync.
 */
package com.shop.fasttranslate;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrialPushReceiver extends MessageReceiver {
  @Override
  public boolean showNotificationNow(Context context, Map<String, String> extras) {
    // Missing extras, invalid JSON, a waneInbox other than "1" or an account that accepts()
    // rejects all suppress the notification; only then does the SDK's default decide.
    if (extras == null || extras.get("ext") == null) return false;
    try {
      JSONObject item = new JSONObject(extras.get("ext"));
      return "1".equals(item.optString("waneInbox"))
          && TrialPushApplication.from(context).accepts(item.optString("waneAccount"))
          && super.showNotificationNow(context, extras);
    } catch (JSONException ignored) {
      return false;
    }
  }

  /**
   * Data messages are ignored.
   */
  @Override
  public void onMessage(Context context, CPushMessage message) {}

  @Override
  public void onNotification(
      Context context,
      String title,
      String summary,
      Map<String, String> extras) {
    // Unlike showNotificationNow, this reads waneInbox and waneAccount directly from extras, not
    // from the ext JSON.
    if (extras != null && "1".equals(extras.get("waneInbox"))) {
      TrialPushApplication.from(context).notificationArrived(extras.get("waneAccount"));
    }
  }

  @Override
  public void onNotificationOpened(
      Context context,
      String title,
      String summary,
      Map<String, String> extras) {}

  @Override
  public void onNotificationRemoved(Context context, String extra) {}
}
