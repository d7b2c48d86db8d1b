/*
 * Runs live captioning with an optional two-person speaker filter and a shared room session. For
 * each utterance, audio and final text arrive separately. checkSpeakerAudio starts an asynchronous
 * classification, queueSpeakerFinal attaches the text, and deliverSpeakerFinal acts only once both
 * halves exist: it either discards the entry everywhere or passes the text on to acceptFinal.
 * speakerOwner works as a generation counter, and bumping it makes every in-flight verdict stale.
 * finishRoomSession tears down all room state and restores the capture mode and facing that were
 * saved for the room.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Cap on utterances awaiting a verdict; when the ninth arrives, the oldest entry is forcibly
     * marked as allowed and dropped from the map.
     */
    private static final int MAX_SPEAKER_PENDING = 8;
    private static final class SpeakerPending {
        /**
         * decided and allow come from the classifier; finalArrived, text and language come from
         * queueSpeakerFinal. owner snapshots speakerOwner at creation so that late results can be
         * recognised as stale.
         */
        final long id; final long owner; boolean decided; boolean allow; boolean finalArrived; String text; String language;
        SpeakerPending(long id, long owner) { this.id = id; this.owner = owner; }
    }
    RoomInviteDialog roomInviteDialog;
    private Dialog roomSettingsDialog;
    private Dialog roomHistoryDialog;
    private RoomSessionClient retiringRoomClient;
    volatile RoomSessionClient roomClient;
    private RoomSessionClient.Room currentRoom;
    private boolean roomCreating,roomInputAllowed;
    private long roomUiGeneration;
    private String roomAudioState="idle";
    private String roomPendingTyped="";
    private String roomIssueScope="";
    private String roomNotice="";
    private JSONArray roomParticipants=new JSONArray();
    /**
     * Keyed by string with utterance ids as values; emptied on every room teardown.
     */
    private final LinkedHashMap<String,Long> roomEntryIds=new LinkedHashMap<>();
    private final Set<Long> knownEntries=new LinkedHashSet<>();
    private final Map<Long,Long> translationStarted=new HashMap<>();
    /**
     * Set by deliverSpeakerFinal only while acceptFinal runs for a delayed utterance, then
     * restored in a finally block.
     */
    private long callbackUtterance;
    private boolean callbackWasFinal=true;

    private SubtitleView subtitles;
    private LocalSpeechController speech;
    private CloudSpeechController cloudSpeech;
    private CloudReadAloud readAloud;
    private volatile ConversationSpeakerGate speakerGate;
    private SpeakerEnrollmentRecorder speakerEnrollment;
    private CaptionTranslator translator;
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    private boolean readAloudBusy,speakerEnrollmentBusy,cameraActive,inputDraining;
    private TextView speakerEnrollmentStatus; private AlertDialog speakerDialog;
    private volatile boolean foreground,manualInputBusy,destroyed,holdRequested,holdAwaitingRelease;
    /**
     * Insertion order matters: iterator().next() in checkSpeakerAudio relies on it to find the
     * oldest pending entry.
     */
    private volatile long speakerOwner; private final LinkedHashMap<Long,SpeakerPending> speakerPending=new LinkedHashMap<>();

    private boolean speakerFilterEnabled(){return speakerGate!=null&&speakerGate.isEnabled();}
    /** 使所有尚未完成的声音判定失效。 */
    private void invalidateSpeakerPending(){speakerOwner++;speakerPending.clear();}
    /**
     * When any guard here returns early, no pending entry exists, so the later final text goes
     * through queueSpeakerFinal unfiltered as "no_audio".
     */
    private void checkSpeakerAudio(long id,short[]samples,int size){
        if(!speakerFilterEnabled()||speakerEnrollmentBusy||cameraActive||manualInputBusy||id<=0)return;
        SpeakerPending pending=new SpeakerPending(id,speakerOwner);
        // 待判定过多时放行最早的一句
        if(speakerPending.size()>=MAX_SPEAKER_PENDING){
            // The forced allow only delivers if this entry's final text is already present.
            // Otherwise the entry is removed, and its text later finds no pending entry and passes
            // through unfiltered.
            SpeakerPending old=speakerPending.values().iterator().next();old.decided=true;old.allow=true;
            deliverSpeakerFinal(old);speakerPending.remove(old.id);
        }
        speakerPending.put(id,pending);
        // The verdict may arrive on another thread, so it hops to the UI thread before touching
        // the map.
        speakerGate.classify(id,samples,size,decision->runOnUiThread(()->{
            // The identity check drops a verdict whose entry was replaced, removed or invalidated.
            // The owner check catches a generation bump even if the map was refilled.
            if(destroyed||!foreground||pending.owner!=speakerOwner||speakerPending.get(id)!=pending||!speakerFilterEnabled())return;
            pending.decided=true;pending.allow=decision.allow;
            record("speaker_check",id,"local","reason",decision.reason,"speakerOutcome",decision.outcome.name().toLowerCase(Locale.ROOT),"confidence",decision.bestScore,"matchedSlot",decision.matchedSlot,"elapsedMs",decision.elapsedMs,"discarded",!decision.allow);
            // Does nothing yet if the final text has not arrived; queueSpeakerFinal completes the
            // pair later.
            deliverSpeakerFinal(pending);
        }));
    }
    /** @return 旁人过滤已接管（或丢弃）该最终文本时为 true。 */
    private boolean queueSpeakerFinal(long id,String text,String language){
        // With the filter on but the activity in the background, or camera or manual input busy,
        // the text is swallowed (true) and never shown.
        if(speakerFilterEnabled()&&(destroyed||!foreground||manualInputBusy||cameraActive)){speakerPending.remove(id);return true;}
        // Returning false tells the caller to handle the text itself, for example when the filter
        // is off or the text is blank.
        if(!speakerFilterEnabled()||id<=0||text==null||text.trim().isEmpty()){if(id>0)speakerPending.remove(id);return false;}
        SpeakerPending pending=speakerPending.get(id);
        if(pending==null){record("speaker_check",id,"local","reason","no_audio","speakerOutcome","uncertain","discarded",false);return false;}
        pending.text=text;pending.language=language;pending.finalArrived=true;deliverSpeakerFinal(pending);return true;
    }
    /**
     * Both halves are needed. The first caller with the other half already present wins, and the
     * entry is removed so it is delivered at most once.
     */
    private void deliverSpeakerFinal(SpeakerPending pending){
        if(!pending.decided||!pending.finalArrived||pending.owner!=speakerOwner||speakerPending.get(pending.id)!=pending)return;
        speakerPending.remove(pending.id);
        // Removal happens before these checks, so an entry blocked by a state change is dropped,
        // not retried.
        if(destroyed||!foreground||manualInputBusy||cameraActive||speakerEnrollmentBusy)return;
        // A rejected utterance is purged from the translator, subtitles, knownEntries and
        // translationStarted, so no caption or translation remains.
        if(!pending.allow){
            if(translator!=null)translator.discard(pending.id);subtitles.discardEntry(pending.id);
            knownEntries.remove(pending.id);translationStarted.remove(pending.id);return;
        }
        // Pretends the delayed utterance is the current final callback while acceptFinal runs,
        // then restores the previous values even if it throws.
        long previous=callbackUtterance;boolean previousFinal=callbackWasFinal;callbackUtterance=pending.id;callbackWasFinal=true;
        try{acceptFinal(pending.text,pending.language,false);}finally{callbackUtterance=previous;callbackWasFinal=previousFinal;}
    }
    private void showSpeakerFocus(){
        if(blockForRequiredUpdate())return;if(destroyed||!foreground||cameraActive||manualInputBusy||speakerDialog!=null||speakerGate==null)return;
        if(Build.VERSION.SDK_INT<27){AppNotice.show(this,"双方声音核验需要 Android 8.1 或更新版本");return;}
        if(cloudSpeech==null){AppNotice.show(this,"请连接语音服务后再登记双方");return;}
        // Permission is requested with code 41 and the dialog is not opened; the user must trigger
        // it again once permission is granted.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},41);return;}
        // Enrollment takes over the microphone: read-aloud is cancelled, pending verdicts are
        // invalidated, and both recognisers are stopped.
        if(readAloud!=null&&readAloudBusy)readAloud.cancel();speakerEnrollmentBusy=true;invalidateSpeakerPending();
        cloudSpeech.stop();inputDraining=cloudSpeech.isInputDraining();if(speech!=null)speech.stop();updateCaptureControls();
        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(28,16,28,8);
        TextView intro=new TextView(this);intro.setText("双方各单独说约 5 秒，再开启旁人过滤\n声音特征只保存在本次对话的手机内存\n短句或不确定时保留；同时说话暂不能分开\n开启后会等句尾核验，再显示译文");intro.setTextColor(0xff444444);intro.setTextSize(15);body.addView(intro);
        speakerEnrollmentStatus=new TextView(this);speakerEnrollmentStatus.setText("已登记 "+speakerGate.getRegisteredCount()+" / 2 人");speakerEnrollmentStatus.setTextColor(Color.BLACK);speakerEnrollmentStatus.setTextSize(17);speakerEnrollmentStatus.setPadding(0,18,0,12);body.addView(speakerEnrollmentStatus);
        Button first=new Button(this);first.setText("登记第一人");Button second=new Button(this);second.setText("登记第二人");body.addView(first);body.addView(second);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("锁定对话双方 · 试验").setView(body).setPositiveButton(speakerFilterEnabled()?"关闭旁人过滤":"开启旁人过滤",null).setNeutralButton("清除声音",null).setNegativeButton("返回",null).create();speakerDialog=dialog;
        first.setOnClickListener(v->enrollSpeaker(0,first,second));second.setOnClickListener(v->enrollSpeaker(1,first,second));
        // The identity check ignores dismissal of a superseded dialog. On a real close, enrollment
        // and pending work are cancelled and listening resumes if the activity is in the
        // foreground.
        dialog.setOnDismissListener(ignored->{if(speakerDialog!=dialog)return;speakerDialog=null;speakerEnrollmentStatus=null;if(speakerEnrollment!=null)speakerEnrollment.cancel();if(speakerGate!=null)speakerGate.cancelPending();speakerEnrollmentBusy=false;invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(speakerFilterEnabled());if(foreground&&!destroyed){startListening();hideSystemBars();}});dialog.show();
        // Listeners are attached after show() so a refused toggle keeps the dialog open.
        // setEnabled returning false means the gate rejected enabling, shown as a request to
        // register both people first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{boolean enable=!speakerFilterEnabled();if(!speakerGate.setEnabled(enable)){AppNotice.show(this,"请先分别登记两个人的声音");return;}record("speaker_focus",0,"local","reason",enable?"enabled":"disabled","registeredCount",speakerGate.getRegisteredCount());dialog.dismiss();});
        // Clearing resets registrations, turns filtering off and re-enables both enroll buttons.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{if(speakerEnrollment!=null)speakerEnrollment.cancel();speakerGate.clear();invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(false);speakerEnrollmentStatus.setText("声音已清除，请重新登记");first.setEnabled(true);second.setEnabled(true);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("开启旁人过滤");});
    }
    private void enrollSpeaker(int slot,Button first,Button second){
        // Works only while the speaker dialog is open and an enrollment session is active; the
        // recorder is created lazily on first use.
        if(speakerDialog==null||destroyed||!foreground||(speakerEnrollment==null&&!speakerEnrollmentBusy))return;if(speakerEnrollment==null)speakerEnrollment=new SpeakerEnrollmentRecorder();
        // Filtering is turned off and verdicts are invalidated while recording, so capture and
        // classification cannot overlap.
        speakerGate.setEnabled(false);speakerGate.cancelPending();invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(false);
        first.setEnabled(false);second.setEnabled(false);speakerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The current generation and start time are handed on to the microphone wait.
        long owner=speakerOwner;speakerEnrollmentStatus.setText("等待麦克风就绪…");
        awaitSpeakerMicrophone(owner,slot,first,second,SystemClock.elapsedRealtime());
    }

    private boolean roomPreviousContinuous;private boolean roomPreviousFacing;
    private SubtitleView.CaptureMode roomPreviousCaptureMode;
    private void updateRoomInvitationStatus(){
        if(roomInviteDialog==null)return;StringBuilder names=new StringBuilder();
        for(int i=0;i<roomParticipants.length();i++){JSONObject p=roomParticipants.optJSONObject(i);if(p==null)continue;if(names.length()>0)names.append(ui("、",", "));names.append(p.optString("name",ui("访客","Гость"))).append(p.optBoolean("connected")?ui("（在线）"," (онлайн)"):ui("（待连接）"," (ожидает подключения)"));}
        String audio="listening".equals(roomAudioState)?ui("实时翻译中","Идёт перевод"):
            "disconnected".equals(roomAudioState)?ui("连接断开，可在设置中重连","Связь прервана. Подключитесь через настройки."):
            "paused".equals(roomAudioState)?ui("已暂停，点实时翻译或按住说话继续","Пауза. Включите автоперевод или удерживайте кнопку речи."):
            "draining".equals(roomAudioState)?ui("正在完成上一句","Завершаем перевод реплики"):ui("房间已准备好","Комната готова");
        String participants=names.length()==0?ui("等待成员扫码加入","Ожидаем участников"):names.toString();
        // Capacity falls back to 2 when there is no current room, e.g. "1/2 participants".
        roomInviteDialog.setStatus(participants+"\n"+audio+" · "+roomParticipants.length()+"/"+(currentRoom==null?2:currentRoom.maxMembers)+ui("人"," участников")+(roomNotice.isEmpty()?"":"\n"+roomNotice));
    }
    private void startRoomListening(){}

    /**
     * Returns at once if no client, room or creation is active, so repeated calls are harmless.
     */
    final void finishRoomSession(String reason){
        if(roomClient==null&&currentRoom==null&&!roomCreating)return;
        // Only 1 to 48 lowercase letters or underscores are kept, uppercased. For example,
        // "user_left" becomes "USER_LEFT", while "Left!" or null becomes "ROOM_ENDED".
        recordRoomDiagnostic("room_ending","lifecycle",reason!=null&&
            reason.matches("[a-z_]{1,48}")?reason.toUpperCase(Locale.ROOT):"ROOM_ENDED",roomParticipants.length());
        // roomClient is nulled before endRoom and close, so readers of the volatile field stop
        // using it; the old client is kept in retiringRoomClient.
        roomUiGeneration++;clearRoomNotice();roomIssueScope="";if(subtitles!=null)subtitles.setRoomDisconnected(false);roomCreating=false;roomInputAllowed=false;currentRoom=null;roomAudioState="idle";RoomSessionClient client=roomClient;roomClient=null;
        if(client!=null){retiringRoomClient=client;client.endRoom();client.close();}
        // Each field is cleared before dismiss, so anything run by the dismissal sees no open
        // dialog.
        if(roomInviteDialog!=null){RoomInviteDialog d=roomInviteDialog;roomInviteDialog=null;d.dismiss();}
        if(roomSettingsDialog!=null){Dialog d=roomSettingsDialog;roomSettingsDialog=null;d.dismiss();}
        if(roomHistoryDialog!=null){Dialog d=roomHistoryDialog;roomHistoryDialog=null;d.dismiss();}
        roomEntryIds.clear();roomPendingTyped="";holdRequested=false;holdAwaitingRelease=false;inputDraining=false;
        // 恢复进入房间前的采集方式和朝向
        if(roomPreviousCaptureMode!=null){captureMode=roomPreviousCaptureMode;continuousRequested=roomPreviousContinuous;}
        if(subtitles!=null){subtitles.cancelHoldCapture();subtitles.setRoomPresentation(false,"");subtitles.setFacingMode(roomPreviousFacing);subtitles.startNewParagraph();}
        if(!destroyed){applyFacingOrientation(roomPreviousFacing);updateCaptureControls();if(foreground)startListening();}
        // Records the raw reason, unlike the sanitised diagnostic above.
        record("room_ended",0,"room","reason",reason);}

}
