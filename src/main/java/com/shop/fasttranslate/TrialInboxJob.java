/*
 * Polls a trial inbox in the background and posts private-message and gift notifications, keeping
 * per-peer dedupe markers in a private preferences file. configure stores the token and enabled
 * flag, wiping markers and notifications when either changes, then schedules or cancels the
 * periodic job. Each job run fetches inbox threads on a worker thread and passes each one to
 * handleThread, which picks notifyGift and/or notifyOne. The static methods are synchronized on
 * the class, so marker checks and writes do not interleave.
 */
package com.shop.fasttranslate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While inUse is true, onStartJob does no work and a running fetch loop stops. operation is a
 * generation counter: each start and stop bumps it, so a worker whose captured value no longer
 * matches knows it is stale.
 */
public final class TrialInboxJob extends JobService { static final String CHANNEL = "trial_messages"; static volatile boolean inUse; private volatile int operation;
  /**
   * Holds the token, the enabled flag and the seen./giftSeen. markers keyed by peer id.
   */
  static SharedPreferences prefs(Context c){ return c.getSharedPreferences("trial-notices", MODE_PRIVATE);}
  /**
   * Before API 33 no runtime permission is needed to post notifications.
   */
  static boolean permitted(Context c){ return Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;}
  /**
   * A changed token or disabling stops the gift-watch service, cancels every notification that has
   * a stored marker using the same tag and id scheme as the notify methods, and clears all
   * markers. The new flag and token are written after the clear, so they survive it. The job is
   * then cancelled, or scheduled to run every 15 minutes with any network.
   */
  static synchronized void configure(Context c, boolean enabled, String token){ SharedPreferences prefs=prefs(c); if(!prefs.getString("token","").equals(token) || !enabled){ c.stopService(new Intent(c, TrialGiftWatch.class)); NotificationManager manager=c.getSystemService(NotificationManager.class); for(String key:prefs.getAll().keySet()){ if(key.startsWith("giftSeen.")) manager.cancel("gift", key.substring(9).hashCode() & 0x7fffffff); if(key.startsWith("seen.")) manager.cancel(key.substring(5).hashCode() & 0x7fffffff);} prefs.edit().clear().apply();} prefs.edit().putBoolean("enabled", enabled).putString("token", enabled ? token : "").apply(); JobScheduler scheduler=c.getSystemService(JobScheduler.class); if(!enabled || token.isEmpty() || !permitted(c)){scheduler.cancel(7221); return;} channel(c); scheduler.schedule(new JobInfo.Builder(7221, new ComponentName(c, TrialInboxJob.class)).setPeriodic(15*60*1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()); }
  /**
   * Channels exist only from API 26; recreating an existing channel is harmless, so callers invoke
   * this before every post.
   */
  static void channel(Context c){ if(Build.VERSION.SDK_INT>=26){NotificationChannel n=new NotificationChannel(CHANNEL,"测试版私信",NotificationManager.IMPORTANCE_DEFAULT); n.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); c.getSystemService(NotificationManager.class).createNotificationChannel(n);}}
  /**
   * Posts at most one notification per distinct newest message id per peer, tracked in the
   * seen.<id> marker. The id is masked to a non-negative hash, and the same request code makes a
   * later notification's intent replace the earlier one. Names are cut to 60 characters.
   */
  static synchronized void notifyOne(Context c, String id, String newest, String name){ if(TrialPushApplication.from(c).cloudActive()) return; if(!id.matches("[a-zA-Z0-9_-]{1,128}") || newest.isEmpty() || newest.length()>160 || !permitted(c)) return; SharedPreferences prefs=prefs(c); if(!prefs.getBoolean("enabled",false) || newest.equals(prefs.getString("seen."+id,""))) return; channel(c); int notification=id.hashCode() & 0x7fffffff; PendingIntent contentIntent=PendingIntent.getActivity(c, notification, new Intent(c, SocialTrialActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("wanesocial://open").buildUpon().appendQueryParameter("peer",id).build()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,CHANNEL):new Notification.Builder(c); b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("万俄社交测试").setContentText(name.isEmpty()? "你有新的私信":name.substring(0,Math.min(60,name.length()))+" 发来了私信").setContentIntent(contentIntent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true); c.getSystemService(NotificationManager.class).notify(notification,b.build()); prefs.edit().putString("seen."+id,newest).apply(); }
  /**
   * giftSequence must parse as a long greater than the stored giftSeen.<id>, which defaults to 0,
   * so a sequence of 5 posts once and a repeated or lower 5 is skipped. The "gift" tag keeps this
   * from replacing the message notification with the same numeric id.
   */
  static synchronized void notifyGift(Context c, String id, String giftSequence, String name, String giftName, String giftId){ if(TrialPushApplication.from(c).cloudActive() || id==null || !id.matches("[a-zA-Z0-9_-]{1,128}") || giftId==null || !giftId.matches("[a-zA-Z0-9_-]{1,128}") || !permitted(c)) return; SharedPreferences prefs=prefs(c); long sequence; try{sequence=Long.parseLong(giftSequence);}catch(NumberFormatException ignored){return;} if(!prefs.getBoolean("enabled",false) || sequence<=prefs.getLong("giftSeen."+id,0)) return; int notification=id.hashCode() & 0x7fffffff; PendingIntent contentIntent=PendingIntent.getActivity(c,notification,new Intent(c,SocialTrialActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("wanesocial://open").buildUpon().appendQueryParameter("gift",giftId).build()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); channel(c); Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,CHANNEL):new Notification.Builder(c); boolean ru="ru".equals(NativeSocialMap.uiLanguage(c)); String sender = name!=null&&!name.isEmpty()?name.substring(0,Math.min(name.length(),36)):(ru?"Друг":"一位朋友"); String gift=giftName!=null&&!giftName.isEmpty()?giftName.substring(0,Math.min(giftName.length(),64)):(ru?"подарок":"见面礼"); b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(ru?"Вам подарок":"你收到了一份见面礼").setContentText((ru?sender+" → "+gift:sender+" 送你「"+gift+"」")).setContentIntent(contentIntent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE); c.getSystemService(NotificationManager.class).notify("gift",notification,b.build()); prefs.edit().putLong("giftSeen."+id,sequence).apply(); }
  /**
   * The token is rechecked so that threads fetched under a replaced token are dropped. A gift
   * comes from unreadGift, or from last when its kind is gift, and its id serves as the sequence.
   * Message notifications are skipped when visible is true or when last is a gift or a recalled
   * message.
   */
  static synchronized void handleThread(Context c, String token, JSONObject thread, boolean visible){ if(!token.equals(prefs(c).getString("token",""))) return; if(thread==null || thread.optInt("unread")<=0 || thread.optBoolean("muted") || thread.optBoolean("blocked")) return; JSONObject peer=thread.optJSONObject("peer"), last=thread.optJSONObject("last"), gift=thread.optJSONObject("unreadGift"); if(peer==null) return; if(gift==null && last!=null && "gift".equals(last.optString("kind"))) gift=last; if(gift!=null){ String key="ru".equals(NativeSocialMap.uiLanguage(c))?"giftNameRu":"giftName"; notifyGift(c,peer.optString("id"),gift.optString("id"),peer.optString("name"),gift.optString(key),gift.optString("giftId")); } if(!visible && last!=null && !"gift".equals(last.optString("kind")) && !"recalled".equals(last.optString("kind"))) notifyOne(c,peer.optString("id"),last.optString("id"),peer.optString("name")); }
  /**
   * Returning false ends the run with no work pending. Otherwise the worker stops early if the job
   * is stopped, inUse is set or the token changes, and any exception asks for a retry. jobFinished
   * is called only while this run's generation is still current.
   */
  @Override public boolean onStartJob(JobParameters p){ int token_operation=++operation; SharedPreferences prefs=prefs(this); String token=prefs.getString("token",""); if(inUse || !prefs.getBoolean("enabled",false) || token.isEmpty() || !permitted(this)) return false; new Thread(() -> { boolean retry=false; try{JSONArray threads=TrialApi.request("inbox",token,null).optJSONArray("threads"); if(threads!=null) for(int i=0;i<threads.length()&&token_operation==operation&&!inUse&&token.equals(prefs.getString("token","")); i++) handleThread(this,token,threads.optJSONObject(i),false);}catch(Exception ignored){retry=true;} if(token_operation==operation) jobFinished(p,retry); },"wane-inbox-job").start(); return true; }
  /**
   * Bumping the counter makes the running worker end its loop and skip jobFinished; returning true
   * asks the system to reschedule.
   */
  @Override public boolean onStopJob(JobParameters p){ operation++; return true; }
}
