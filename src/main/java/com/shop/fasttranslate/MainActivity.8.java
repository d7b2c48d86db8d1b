/*
 * Runs the camera screen's photo translation and spoken introduction: a captured JPEG is sent for
 * translation, the placed and unplaced text blocks from it feed an introduction request, and an
 * accepted introduction is read aloud while holding audio focus. Each kind of request is guarded
 * by counters (photoSessionId, photoTargetRevision, photoIntroGeneration, photoOwnerGeneration,
 * photoFocusEpoch). A counter is bumped when a request starts or is cancelled, and a late callback
 * whose captured value no longer matches is dropped. Busy flags and pending fields are set before
 * a request is sent and cleared on every result, error or refused start, and most paths end by
 * calling syncPhotoIntroControls.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.media.AudioManager;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * -1 means no photo translation is in flight; it is set to the session id when a request is
     * sent and reset to -1 when the send is refused or an issue arrives.
     */
    private long cameraPendingToken=-1L;
    private CameraSceneView cameraScene;
    private VisionTranslationClient visionTranslator;
    private AudioManager photoAudioManager;
    private AudioManager.OnAudioFocusChangeListener photoFocusListener;
    /**
     * photoFocusEpoch rises on every focus acquire and release, so a focus callback can tell
     * whether it still belongs to the current request.
     */
    private long photoOwnerGeneration,photoSpeechGeneration,photoFocusEpoch;
    private final PhotoIntroPolicy photoIntroPolicy =new PhotoIntroPolicy();
    private long photoSessionId=-1L,photoSpeechSessionId=-1L;
    private boolean photoSpeechOwned;
    private byte photoJpeg[];
    private int photoImageWidth,photoImageHeight;
    private String photoIntroText="",photoIntroLanguage="";
    /**
     * Accepted introductions keyed by language code; a cached intro in the opposite language is
     * sent as fallback text instead of collecting fragments.
     */
    private final Map<String,String> photoIntroTranslations=new HashMap<>();
    private PhotoIntroClient photoIntroClient;
    private String photoIntroRequestedLanguage="";
    /**
     * photoIntroGeneration is bumped on every start and cancel, and a response is accepted only if
     * it carries the latest value.
     */
    private long photoIntroGeneration,photoIntroRequestOwner,photoIntroStartedAt;
    private boolean photoIntroRequestBusy,photoIntroRequestAutomatic,photoIntroPlaybackError;
    /**
     * Blocks from the latest translation, both starting empty; they are the only input to
     * collectPhotoIntroFragments.
     */
    private JSONArray photoPlacedBlocks=new JSONArray(),photoUnplacedBlocks=new JSONArray();
    private boolean photoPendingFixed;
    private String photoPendingTarget="",photoDisplayedTarget="",photoNextIntroLanguage="",photoSpeakingLanguage="";
    private boolean photoTargetBusy,photoResultHandled;
    /**
     * photoTargetRevision is pre-incremented per translation request and passed along with it so
     * responses can be matched to it.
     */
    private long photoTargetRevision,cameraRequestStartedAt;

    /**
     * Callers copy this into a local before the null check so the check and the call use the same
     * reference.
     */
    private volatile CloudSpeechController playbackInput;
    private CloudReadAloud readAloud;
    private PlaybackFocus playbackFocus;
    /**
     * Walks placed blocks first, then unplaced, keeping at most six fragments and 1000 code points
     * in total, deduplicated by language plus text. A block that would overflow the budget is
     * skipped, but scanning continues: with 950 used, an 80-point block (1030) is dropped while a
     * later 40-point one still fits.
     */
    private JSONArray collectPhotoIntroFragments(String language){
        JSONArray result=new JSONArray();
        Set<String> seen=new LinkedHashSet<>();
        JSONArray[] sources={photoPlacedBlocks,photoUnplacedBlocks};
        int characters=0;
        for(JSONArray source:sources){
            // The six-fragment cap is checked per iteration, so once it is reached the unplaced
            // source adds nothing.
            for(int index=0;index<source.length()&&result.length()<6;index++){
                JSONObject block=source.optJSONObject(index);
                if(block==null)continue;
                String blockSource=block.optString("source","");
                String blockTarget=block.optString("target","");
                String original=introFragmentText(block.optString("original",""));
                String translated=introFragmentText(block.optString("translation",""));
                // Use the original text when it is already in the requested language, otherwise the translation.
                boolean preferOriginal=blockSource.equals(language)&&PhotoIntroClient.validFragment(original,blockSource);
                String text=preferOriginal?original:translated;
                String fragmentLanguage=preferOriginal?blockSource:blockTarget;
                if(!PhotoIntroClient.validFragment(text,fragmentLanguage)
                    ||!seen.add(fragmentLanguage+":"+text))continue;
                int next=characters+text.codePointCount(0,text.length());
                if(next>1000)continue;
                // The character count advances only after put succeeds, so a failed put uses none
                // of the budget.
                try{result.put(new JSONObject().put("text",text).put("language",fragmentLanguage));characters=next;}
                catch(Exception ignored){}
            }
        }
        return result;
    }
    private static String introFragmentText(String value){
        // Collapses runs of CR, LF, tab and space into one space and trims, e.g. " a\n\tb "
        // becomes "a b".
        return value.replaceAll("[\\r\\n\\t ]+"," ").trim();
    }
    /**
     * State is captured before the bump so the log reports the cancelled generation; the bump
     * makes any in-flight response fail acceptPhotoIntroResponse, and the log is written only if a
     * request was active.
     */
    private void cancelPhotoIntroRequest(String reason){
        boolean active=photoIntroRequestBusy;
        long generation=photoIntroGeneration;
        String language=photoIntroRequestedLanguage;
        photoIntroGeneration++;
        photoIntroRequestBusy=false;
        photoIntroRequestedLanguage="";
        if(photoIntroClient!=null)photoIntroClient.cancel();
        if(active)record("camera_intro_request_cancelled",0,"app","sequence",photoSessionId,
            "introGeneration",generation,"language",language,"reason",reason,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        syncPhotoIntroControls();
    }
    /**
     * Every condition must hold: the request is still busy, and session, owner generation, intro
     * generation and requested language all match. The language must also still be primary and the
     * policy current, so a response that arrives after a language switch is dropped.
     */
    private boolean acceptPhotoIntroResponse(long sequence,long generation,String language){
        return acceptCameraResult(sequence)&&photoIntroRequestBusy
            &&sequence==photoSessionId&&photoIntroRequestOwner==photoOwnerGeneration
            &&generation==photoIntroGeneration&&language.equals(photoIntroRequestedLanguage)
            &&language.equals(photoPrimaryLanguage())&&photoIntroPolicy.isCurrent(sequence,photoOwnerGeneration);
    }
    /**
     * Returns without feedback if the language is not primary, the camera result is not accepted,
     * or a request is already busy.
     */
    private void startPhotoIntroRequest(String language,boolean automatic){
        if(!photoPrimaryLanguage().equals(language)||!acceptCameraResult(photoSessionId)||photoIntroRequestBusy)return;
        String fallback=oppositePhotoLanguage(language);
        String fallbackText=photoIntroTranslations.get(fallback);
        // A cached opposite-language intro wins: fragments stay empty and the cached text is sent
        // with its language; otherwise fragments are gathered from the blocks.
        JSONArray fragments=fallbackText==null?collectPhotoIntroFragments(language):new JSONArray();
        if(fallbackText==null&&fragments.length()==0){
            cameraScene.setPhotoFeedback("暂无可靠文字或介绍，请重新拍照",false);
            syncPhotoIntroControls();
            return;
        }
        // No request state has been changed yet at this point, so returning here leaves nothing to
        // roll back.
        if(photoIntroClient==null){
            cameraScene.setPhotoFeedback("介绍连接尚未准备好，点播报按钮可重试",false);
            return;
        }
        // The owner, language and busy flag must be stored before request is called, because
        // acceptPhotoIntroResponse compares against them.
        long generation=++photoIntroGeneration;
        photoIntroRequestOwner=photoOwnerGeneration;
        photoIntroRequestedLanguage=language;
        photoIntroRequestBusy=true;
        photoIntroRequestAutomatic=automatic;
        photoIntroStartedAt=SystemClock.elapsedRealtime();
        photoIntroPlaybackError=false;
        photoNextIntroLanguage=language;
        boolean started=photoIntroClient.request(photoSessionId,generation,language,
            fallbackText,fallbackText==null?null:fallback,fragments);
        if(started){
            cameraScene.setPhotoFeedback("正在准备"+photoLanguageName(language)+"介绍…",false);
            record("camera_intro_request_started",0,"app","sequence",photoSessionId,"introGeneration",generation,
                "language",language,"introSource",fallbackText==null?"fragments":"known_intro",
                "stage",automatic?"auto":"manual","blockCount",fragments.length());
        }else{
            // When the send is refused, the busy flag and language are reset, but the generation
            // keeps its bumped value, so any callback carrying it is still rejected because busy
            // is false.
            photoIntroRequestBusy=false;photoIntroRequestedLanguage="";photoIntroPlaybackError=true;
            cameraScene.setPhotoFeedback("上一请求正在结束，点播报按钮可重试",false);
            record("camera_intro_request_error",0,"app","sequence",photoSessionId,"introGeneration",generation,
                "language",language,"reason","TRANSPORT_BUSY_OR_INVALID");
        }
        syncPhotoIntroControls();
    }
    /**
     * The text is validated both before and after Chinese normalization because normalization can
     * change it; only the primary language also updates photoIntroText and photoIntroLanguage.
     */
    private boolean rememberPhotoIntro(String text,String language){
        if(!PhotoIntroClient.validIntro(text,language))return false;
        if("zh".equals(language))text=ChineseNormalizer.normalize(text);
        if(!PhotoIntroClient.validIntro(text,language))return false;
        photoIntroTranslations.put(language,text);
        if(photoPrimaryLanguage().equals(language)){
            photoIntroText=text;photoIntroLanguage=language;
        }
        return true;
    }
    private void handlePhotoIntroResult(long sequence,long generation,String language,String text){
        if(!acceptPhotoIntroResponse(sequence,generation,language))return;
        boolean automatic=photoIntroRequestAutomatic;
        // Busy is cleared before the text is stored, so a duplicate response for the same
        // generation fails acceptance.
        photoIntroRequestBusy=false;photoIntroRequestedLanguage="";
        boolean accepted=rememberPhotoIntro(text,language);
        record("camera_intro_request_result",0,"app","sequence",sequence,"introGeneration",generation,
            "language",language,"status",accepted?"ready":"no_reliable_intro","characters",
            accepted?text.codePointCount(0,text.length()):0,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        if(!accepted){
            photoIntroPlaybackError=true;photoNextIntroLanguage=language;
            cameraScene.setPhotoFeedback("暂时没有可靠介绍，照片译文已保留；可点播报按钮重试",false);
        }else{
            cameraScene.setPhotoFeedback("",false);
            // The automatic path leaves playback to maybeSpeakPhotoIntro; a manual request speaks
            // the stored text at once.
            if(automatic)maybeSpeakPhotoIntro();
            else speakPhotoIntro(language,photoIntroTranslations.get(language));
        }
        syncPhotoIntroControls();
    }
    private void handlePhotoIntroIssue(long sequence,long generation,String language,String reason,String legacyReason){
        if(!acceptPhotoIntroResponse(sequence,generation,language))return;
        photoIntroRequestBusy=false;photoIntroRequestedLanguage="";
        photoIntroPlaybackError=true;photoNextIntroLanguage=language;
        // An insufficient-balance reason clears the feedback line and shows the balance notice;
        // any other reason is shown to the user as it arrives.
        if(UserNoticePolicy.isInsufficient(reason)){
            cameraScene.setPhotoFeedback("",false);
            showInsufficientBalanceNotice();
        }else{
            cameraScene.setPhotoFeedback(reason,false);
        }
        // Only codes of 1–48 uppercase letters or underscores are logged as they are, e.g.
        // "TIMEOUT" stays and "timeout" becomes "UNAVAILABLE".
        String safeCode=legacyReason!=null&&legacyReason.matches("[A-Z_]{1,48}")?legacyReason:"UNAVAILABLE";
        record("camera_intro_request_error",0,"app","sequence",sequence,"introGeneration",generation,
            "language",language,"reason",safeCode,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        syncPhotoIntroControls();
    }

    /**
     * Needs a captured JPEG and an accepted camera result; fixedTarget marks a user-chosen
     * language switch rather than automatic recognition.
     */
    private void startPhotoTargetRequest(String targetLanguage,boolean fixedTarget){
        if(photoJpeg==null||!acceptCameraResult(photoSessionId))return;
        if(visionTranslator==null){
            cameraScene.setPhotoFeedback("翻译连接尚未准备好，请稍后重试",false);
            syncPhotoIntroControls();
            return;
        }
        long revision=++photoTargetRevision;
        photoPendingTarget=targetLanguage;
        photoPendingFixed=fixedTarget;
        photoTargetBusy=true;
        photoResultHandled=false;
        photoIntroPlaybackError=false;
        cameraPendingToken=photoSessionId;
        cameraRequestStartedAt=SystemClock.elapsedRealtime();
        // Controls are refreshed before the send so they already show the busy state.
        syncPhotoIntroControls();
        if(visionTranslator.translatePhoto(photoJpeg,photoImageWidth,photoImageHeight,photoSessionId,
            targetLanguage,fixedTarget,revision)){
            record("camera_request_started",0,"app","sequence",photoSessionId,"targetRevision",revision,
                "targetLanguage",targetLanguage,"stage",fixedTarget?"manual":"auto",
                "width",photoImageWidth,"height",photoImageHeight);
            cameraScene.setPhotoFeedback(fixedTarget
                    ?"正在切换为"+photoLanguageName(targetLanguage)+"讲解…"
                    :"正在识别照片…",
                false);
        }else{
            // A refused send undoes the pending state and marks the result handled, so the scene
            // is completed as a failure right away.
            photoTargetBusy=false;photoResultHandled=true;photoPendingTarget="";photoPendingFixed=false;
            cameraPendingToken=-1L;
            record("camera_request_skipped",0,"app","sequence",photoSessionId,"targetRevision",revision,
                "reason","transport_busy_or_invalid_frame");
            cameraScene.onVisionComplete(photoSessionId,false);
            cameraScene.setPhotoFeedback("上一请求正在结束，请稍后再点一次",false);
            syncPhotoIntroControls();
        }
    }
    /**
     * Any code other than "ru" is named as Chinese.
     */
    private static String photoLanguageName(String language){return "ru".equals(language)?"俄语":"中文";}
    /**
     * Drops issues for stale session or revision. The diagnostic is logged only for codes that
     * start with an uppercase letter, and a block index outside 0–23 is logged as -1.
     */
    private void handleCameraPhotoIssue(long sequence,long revision,String message,String code,int block){
        if(!acceptPhotoTargetResponse(sequence,revision))return;
        boolean fixed=photoPendingFixed;
        String target=photoPendingTarget;
        photoTargetBusy=false;photoResultHandled=true;
        photoPendingTarget="";photoPendingFixed=false;cameraPendingToken=-1L;
        // After a failed fixed switch, the requested language is remembered as the next intro
        // language.
        if(fixed)photoNextIntroLanguage=target;
        if(code!=null&&code.matches("[A-Z][A-Z_]{0,47}"))
            record("camera_response_diagnostic",0,"app","sequence",sequence,"targetRevision",revision,
                "reason",code,"blockIndex",block<0||block>=24?-1:block);
        record("camera_translation_error",0,"app","sequence",sequence,"targetRevision",revision,
            "targetLanguage",target,"message",message,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-cameraRequestStartedAt));
        cameraScene.onVisionComplete(sequence,false);
        if(UserNoticePolicy.isInsufficient(message)){
            cameraScene.setPhotoFeedback("",false);
            showInsufficientBalanceNotice();
        }else cameraScene.setPhotoFeedback(fixed&&!photoDisplayedTarget.isEmpty()
                ?"未完成语言切换，当前译文已保留；点语言按钮可重试"
                :message,false);
        syncPhotoIntroControls();
    }
    /**
     * Silently ignores stale sessions, a non-current policy, a missing reader, empty text or a
     * non-primary language.
     */
    private void speakPhotoIntro(String language,String text){
        if(!acceptCameraResult(photoSessionId)||!photoIntroPolicy.isCurrent(photoSessionId,photoOwnerGeneration)
            ||readAloud==null||text==null||text.isEmpty())return;
        if(!photoPrimaryLanguage().equals(language))return;
        // The balance check comes before audio focus, so a blocked account never takes focus.
        if(AccountRequestHeaders.balanceBlocked()){showInsufficientBalanceNotice();return;}
        photoIntroPlaybackError=false;
        if(!acquirePhotoAudioFocus()){
            photoIntroPlaybackError=true;photoNextIntroLanguage=language;
            record("camera_intro_error",0,"app","sequence",photoSessionId,
                "introGeneration",photoIntroGeneration,"language",language,
                "reason","audio_focus_denied");
            cameraScene.setPhotoFeedback("暂时无法播放介绍，点播报按钮可重试",false);
            syncPhotoIntroControls();
            return;
        }
        // Recording ownership here lets a later focus loss stop this speech through
        // stopPhotoIntroSpeech instead of the generic interruption path.
        photoSpeechOwned=true;photoSpeechSessionId=photoSessionId;
        photoSpeechGeneration=photoOwnerGeneration;photoSpeakingLanguage=language;
        startReadAloud(text,language,false,true);
        syncPhotoIntroControls();
    }

    /**
     * Releases any earlier listener first, which bumps the epoch, then bumps it again for the new
     * listener. Callbacks from older listeners therefore see a different epoch and do nothing.
     */
    private boolean acquirePhotoAudioFocus(){
        releasePhotoAudioFocus();
        photoAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        if(playbackFocus==null&&photoAudioManager==null)return false;
        final long epoch=++photoFocusEpoch;
        photoFocusListener=focusChange->{
            // Android's loss codes (loss, transient loss, and transient loss that may duck) are
            // all negative, so any loss triggers the stop; gains are ignored.
            if(focusChange<0){
                runOnUiThread(()->{
                    // A newer focus request or a release makes this callback stale.
                    if(photoFocusEpoch!=epoch)return;
                    if(photoSpeechOwned)stopPhotoIntroSpeech("audio_focus_lost");
                    else{
                        if(readAloud!=null)readAloud.cancel();
                        CloudSpeechController input=playbackInput;
                        if(input!=null)input.setPlaybackActive(originalPlaybackGateActive());
                        playbackInput=null;
                        record("read_aloud_interrupted",0,"app","reason","audio_focus_lost");
                        releasePhotoAudioFocus();
                    }
                });
            }
        };
        try{
            // playbackFocus is preferred when present; otherwise the AudioManager request uses
            // STREAM_MUSIC with transient may-duck gain.
            if(playbackFocus!=null){
                if(playbackFocus.request(photoFocusListener))return true;
            }else{
                int result=photoAudioManager.requestAudioFocus(photoFocusListener,
                    AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)return true;
            }
        }catch(RuntimeException ignored){}
        releasePhotoAudioFocus();
        return false;
    }
    private void releasePhotoAudioFocus(){
        // The epoch is bumped even when nothing is held, which turns any queued loss callback into
        // a no-op.
        photoFocusEpoch++;
        if(playbackFocus!=null&&photoFocusListener!=null){
            try{playbackFocus.abandon(photoFocusListener);}
            catch(RuntimeException ignored){}
        }else if(photoAudioManager!=null&&photoFocusListener!=null){
            try{photoAudioManager.abandonAudioFocus(photoFocusListener);}
            catch(RuntimeException ignored){}
        }
        photoFocusListener=null;
    }

    /**
     * For callers without unplaced blocks, empty arrays are passed for those blocks and their
     * usage.
     */
    private void handleCameraPhotoResult(long sequence,JSONArray blocks,JSONObject usage,JSONObject observation){
        handleCameraPhotoResult(sequence,blocks,usage,observation,new JSONArray(),new JSONArray());
    }

    private void handleCameraPhotoResult(long sequence,JSONArray placed,JSONObject placedUsage,
            JSONObject observation,JSONArray unplaced,JSONArray unplacedUsage){
        // The result is tagged with the current photoTargetRevision, so it is matched to the most
        // recent target request.
        handleCameraPhotoTargetResult(sequence,photoTargetRevision,placed,placedUsage,observation,unplaced,unplacedUsage);
    }
}
