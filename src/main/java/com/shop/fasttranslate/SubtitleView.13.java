package com.shop.fasttranslate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SubtitleView extends View {
    private final RectF[] immersiveBounds = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Holds -1 when no immersive control is pressed, -2 once the finger has moved past the touch
     * slop, and otherwise the index of the pressed control.
     */
    private int immersivePressed = -1;
    private float captureDownX;
    private float captureDownY;
    private OnSpeakerFocusListener speakerFocusListener;
    private Runnable marketRequestedListener;
    private OnInviteRoomListener inviteRoomListener;
    private OnConversationToolListener conversationToolListener;
    private OnReadAloudListener readAloudListener;
    private EntryMediaListener entryMediaListener;
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private final Set<Long> unreadEntries = new HashSet<>();
    private long highlightId = Long.MIN_VALUE;
    private long highlightUntil;
    private String selectedGroupKey = "";
    private final RectF nearbyButtonBounds = new RectF();
    private final RectF facingSwitchBounds = new RectF();
    private final RectF returnLiveBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF speakerFocusBounds = new RectF();
    private final RectF inviteRoomBounds = new RectF();
    private final RectF trophyButtonBounds = new RectF();
    private final RectF roomSettingsBounds = new RectF();
    private final android.graphics.Paint decoration =
            new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private boolean following = true;
    private boolean followingBeforeTouch;
    private boolean reportedBrowsingHistory;
    private boolean roomDisconnected;
    private float topPadding;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private boolean cameraPresentation;
    private boolean facingMode;
    private boolean systemMotionAllowed = true;

    private static final class MediaHit {
        final long id;
        String groupKey;

        final int action;final RectF bounds;final boolean active;
        MediaHit(long id,int action,RectF bounds,boolean active){this.id=id;this.action=action;this.bounds=bounds;this.active=active;}
    }
    private static final class VoiceHit {
        final Group group;
        final RectF bounds;final String text;final String language;
        VoiceHit(Group group,RectF bounds,String text,String language){this.group=group;this.bounds=bounds;this.text=text;this.language=language;}
    }
    private static final class CopyHit {
        final RectF bounds;final String text;
        CopyHit(RectF bounds,String text){this.bounds=bounds;this.text=text;}
    }
    private static final class GroupHit {
        final long id;final String key;final RectF bounds;
        final boolean topHalf;
        final float anchorY;
        /**
         * Hits built without a half default to the bottom half, anchored at the vertical centre of
         * their bounds.
         */
        GroupHit(Group group,RectF bounds){this(group,bounds,false,bounds.centerY());}
        GroupHit(Group group,RectF bounds,boolean topHalf,float anchorY){
            id=group.id;key=group.key;this.bounds=bounds;this.topHalf=topHalf;this.anchorY=anchorY;
        }
    }

    private void drawImmersiveControl(Canvas canvas,int index){
        RectF bounds=immersiveBounds[index];
        if(bounds.isEmpty())return;
        // In the narrow toolbar the last control is drawn as the main capture button instead of a
        // plain labelled chip.
        if(narrowLiveToolbar()&&index==3){drawMainCapture(canvas,bounds,immersiveLabel(index),"caption_live",false,0f);return;}
        if(!narrowLiveToolbar()){
            decoration.setStyle(android.graphics.Paint.Style.FILL);decoration.setShader(null);decoration.setColor(0xFFF3F3F3);
            canvas.drawRoundRect(bounds,dp(18f),dp(18f),decoration);}
        smallText.setTypeface(PreviewDialogStyle.medium());smallText.setTextSize(sp(12f));
        smallText.setLetterSpacing(0f);smallText.setColor(0xFF333333);
        String icon=new String[]{"live_on","context_info","context_question","caption_live"}[index];
        float iconWidth=icon.isEmpty()?0f:dp(17f),space=iconWidth>0f?dp(5f):0f;
        String text=immersiveLabel(index);
        float available=Math.max(1f,bounds.width()-dp(12f)-iconWidth-space);
        float width=smallText.measureText(text);
        // The label first shrinks in proportion to the space left, never below 11sp, and whatever
        // still does not fit is ellipsized. For example, a 12sp label measuring 80px in 60px
        // scales to 9sp, is held at 11sp, and then loses its tail.
        if(width>available)smallText.setTextSize(Math.max(sp(11f),smallText.getTextSize()*available/width));
        text=TextUtils.ellipsize(text,smallText,available,TextUtils.TruncateAt.END).toString();
        float textWidth=smallText.measureText(text);
        float start=bounds.centerX()-(iconWidth+space+textWidth)/2f;
        if(iconWidth>0f){
            RectF iconBounds=new RectF(start,bounds.centerY()-iconWidth/2f,
                    start+iconWidth,bounds.centerY()+iconWidth/2f);
            UiIcons.draw(canvas,icon,iconBounds,0xFF555555,
                    systemMotionAllowed?SystemClock.uptimeMillis()%2000L/2000f:0f);
        }
        canvas.drawText(text,start+iconWidth+space,
                bounds.centerY()-(smallText.ascent()+smallText.descent())/2f,smallText);
    }
    private boolean handleImmersiveTouch(MotionEvent event){
        int action=event.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN){
            // Footer bounds are laid out again before the hit test so that a press never tests
            // against rectangles from an older layout.
            layoutFooterControls(); immersivePressed=-1;
            // The scan starts at 1, so the control at index 0 never takes a press here; its bounds
            // are only drawn and checked by canAnimateLiveIcon.
            for(int i=1;i<4;i++)if(immersiveBounds[i].contains(event.getX(),event.getY())){
                immersivePressed=i;captureDownX=event.getX();captureDownY=event.getY();
                requestCaptureTouchOwnership(true);
                return true;
            }
            return false;
        }
        // A gesture that did not start on a control is not consumed, so its later events go on to
        // the other handlers.
        if(immersivePressed==-1)return false;
        if(action==MotionEvent.ACTION_MOVE){
            float slop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Moving past the touch slop keeps the gesture but cancels the press.
            if(Math.abs(event.getX()-captureDownX)>slop||Math.abs(event.getY()-captureDownY)>slop)
                immersivePressed=-2;
            return true;
        }
        // Other actions, such as a second pointer, are swallowed while a press is tracked.
        if(action!=MotionEvent.ACTION_UP&&action!=MotionEvent.ACTION_CANCEL)return true;
        // The state is reset and capture ownership is released before the tool runs, so a listener
        // that throws cannot leave the view holding the gesture.
        int pressed=immersivePressed;immersivePressed=-1;
        requestCaptureTouchOwnership(false);
        // A click fires only on ACTION_UP, only if the press was not cancelled by movement (index
        // >= 0), and only if the finger lifts inside the same control.
        if(action==MotionEvent.ACTION_UP&&pressed>=0&&immersiveBounds[pressed].contains(event.getX(),event.getY())){
            conversationTool(pressed);performClick();
        }
        return true;
    }
    private boolean canAnimateLiveIcon(){
        return continuousCaptureActive()&&!cameraPresentation&&systemMotionAllowed
                &&isAttachedToWindow()&&isShown()&&getWindowVisibility()==VISIBLE
                &&(!continuousCaptureBounds.isEmpty()||
                immersiveToolbar()&&!immersiveBounds[0].isEmpty());
    }
    private boolean liveIconFrameScheduled;
    private void scheduleLiveIconFrame(long now){
        long delay=LiveIconAnimation.nextDelay(now,continuousCaptureActive(),
                !cameraPresentation&&isAttachedToWindow()&&isShown()&&
                        getWindowVisibility()==VISIBLE,systemMotionAllowed);
        // A negative delay means the icon should not animate, so any pending frame is dropped.
        if(delay<0L){cancelLiveIconFrame();return;}
        // A frame that is already pending is not posted again, which keeps only one callback
        // queued.
        if(liveIconFrameScheduled)return;
        liveIconFrameScheduled=true;postDelayed(liveIconFrame,delay);
    }
    private void cancelLiveIconFrame(){
        if(liveIconFrame!=null)removeCallbacks(liveIconFrame);
        liveIconFrameScheduled=false;
    }
    private static final class Group {
        final long id;final int part;
        final String key;
        final String language;
        final ArrayList<Entry> members=new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts=new ArrayList<>();
        final ArrayList<Integer> partIndices=new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices=new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices=new ArrayList<>();
        String original="";String translation="";
        float fontSize;float height;float top;float textTop;float separatorTop;float translationTop;
        StaticLayout originalLayout;StaticLayout translationLayout;
        TextPaint originalPaint;TextPaint translationPaint;boolean overfull;
        /**
         * The key joins id and part, so id 42 part 1 gives "42:1". Parts of one entry keep
         * separate keys and are selected separately.
         */
        Group(long id,int part,String language){this.id=id;this.part=part;key=id+":"+part;this.language=language;}
    }

    private void drawFooterSurface(Canvas canvas,RectF bounds,boolean pressed){
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(pressed?0xFFF1F1F1:0xFFFFFFFF);
        float radius=controlRadius(bounds);
        canvas.drawRoundRect(bounds,radius,radius,decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        // The stroke is at least one pixel wide, so it stays visible on low-density screens.
        decoration.setStrokeWidth(Math.max(1,dp(.8f)));
        decoration.setColor(pressed?0xFFB7B7B7:0xFFDEDEDE);
        canvas.drawRoundRect(bounds,radius,radius,decoration);
    }
    private void drawFooterIcon(Canvas canvas,RectF bounds,String icon,boolean pressed){
        if(bounds.isEmpty())return;drawFooterSurface(canvas,bounds,pressed);
        // The icon takes 55% of the shorter side, capped at 23dp. A 36dp button gives a 19.8dp
        // icon.
        float iconSize=Math.min(dp(23f),Math.min(bounds.width(),bounds.height())*.55f);
        UiIcons.draw(canvas,icon,new RectF(bounds.centerX()-iconSize/2f,
                bounds.centerY()-iconSize/2f,bounds.centerX()+iconSize/2f,
                bounds.centerY()+iconSize/2f),0xFF555555,0f);
    }
    private void drawFooterLabel(Canvas canvas,RectF bounds,String text,String icon,
            boolean pressed,float phase){
        if(bounds.isEmpty())return;drawFooterSurface(canvas,bounds,pressed);
        float iconSize=Math.min(dp(19f),bounds.height()*.46f);
        float gap=Math.min(dp(5f),bounds.width()*.035f);
        float maxWidth=Math.max(1f,bounds.width()-dp(12f)-iconSize-gap);
        smallText.setTypeface(pressed?PreviewDialogStyle.medium():PreviewDialogStyle.regular());
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        smallText.setColor(0xFF444444);
        float textWidth=smallText.measureText(text);
        // Unlike the immersive label, this text has no minimum size, and the clip below hides
        // anything that still overflows.
        if(textWidth>maxWidth)smallText.setTextSize(
                smallText.getTextSize()*maxWidth/textWidth);
        textWidth=smallText.measureText(text);
        float left=bounds.centerX()-(iconSize+gap+textWidth)/2f;
        float midY=bounds.centerY();
        canvas.save();canvas.clipRect(bounds);
        UiIcons.draw(canvas,icon,new RectF(left,midY-iconSize/2f,
                left+iconSize,midY+iconSize/2f),0xFF555555,phase);
        canvas.drawText(text,left+iconSize+gap,
                midY-(smallText.ascent()+smallText.descent())/2f,smallText);
        canvas.restore();
    }
    private void drawRoomHeader(Canvas canvas){
        if(roomSettingsBounds.isEmpty())return;
        float bottom=insetTop+topPadding;
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        canvas.drawRect(insetLeft,insetTop,getWidth()-insetRight,bottom,decoration);
        float x=roomSettingsBounds.centerX(),y=roomSettingsBounds.centerY();
        decoration.setColor(0xFFF4F4F4);canvas.drawCircle(x,y,dp(18f),decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        decoration.setStrokeWidth(dp(1.5f));decoration.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        decoration.setColor(0xFF555555);
        canvas.drawCircle(x,y,dp(7f),decoration);canvas.drawCircle(x,y,dp(2.5f),decoration);
        for(int i=0;i<8;i++){
            // The gear has eight spokes, one every 45 degrees, from radius 7dp out to 10dp.
            double angle=Math.PI*i/4.0;float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle);
            canvas.drawLine(x+cos*dp(7f),y+sin*dp(7f),x+cos*dp(10f),y+sin*dp(10f),decoration);
        }
        // The round cap is reset because the shared paint is reused by every other drawing method.
        decoration.setStrokeCap(android.graphics.Paint.Cap.BUTT);
        smallText.setTypeface(PreviewDialogStyle.medium());smallText.setTextSize(sp(14f));
        smallText.setColor(0xFF222222);smallText.setLetterSpacing(0f);
        String title=ui(roomDisconnected?"聊天 · 已断开":"翻译聊天",
                roomDisconnected?"Чат · нет связи":"Чат с переводом");
        float titleStart=roomSettingsBounds.right+dp(7f);
        float available=getWidth()-insetRight-dp(12f)-titleStart;
        canvas.drawText(TextUtils.ellipsize(title,smallText,Math.max(1f,available),
                TextUtils.TruncateAt.END).toString(),titleStart,
                y-(smallText.ascent()+smallText.descent())/2f,smallText);
    }
    private void drawManualTranslationSwitch(Canvas canvas) {
        drawFooterIcon(canvas,manualTranslationBounds,"keyboard",false);
    }
    private void drawCameraSwitch(Canvas canvas) {
        drawFooterIcon(canvas,cameraBounds,"camera",false);
    }
    private float footerPillWidth(String text){
        smallText.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        // Measured with the same plain sans-serif 13sp as an unpressed pill, plus 20dp of padding,
        // so the width matches what drawFooterPill draws.
        return smallText.measureText(text)+dp(20f);
    }
    private float returnLivePillWidth(String text){
        // Adds the 16dp icon and the 5dp gap that drawFooterPill reserves before the text.
        return footerPillWidth(text)+dp(16f)+dp(5f);
    }
    private String unreadLabel(){
        // With no unread entries the pill only offers a way back to live. Otherwise it shows the
        // count, e.g. "Новых: 3".
        return unreadEntries.isEmpty()?ui("回到实时","К новым")
                :ui("新增 ","Новых: ")+unreadEntries.size()+ui(" · 实时","");
    }
    private void drawFooterPill(Canvas canvas,RectF bounds,String text) {
        drawFooterPill(canvas,bounds,text,false);
    }
    private void drawFooterPill(Canvas canvas,RectF bounds,String text,boolean pressed) {
        if(bounds.isEmpty())return;
        smallText.setTypeface(Typeface.create("sans-serif",pressed?Typeface.BOLD:Typeface.NORMAL));
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        smallText.setColor(cameraPresentation?0xFFFFFFFF:
                pressed?0xFF333333:0xFF555555);
        // The icon and the gap give up space before the text does. Each shrinks toward zero when
        // the pill is narrower than its 16dp padding allows.
        float iconWidth=Math.min(dp(16f),Math.max(0f,bounds.width()-dp(16f)));
        float space=Math.min(dp(5f),Math.max(0f,bounds.width()-dp(16f)-iconWidth));
        float maxText=Math.max(1f,bounds.width()-dp(16f)-iconWidth-space);
        float textWidth=smallText.measureText(text);
        if(textWidth>maxText)smallText.setTextSize(smallText.getTextSize()*maxText/textWidth);
        float left=bounds.left,right=bounds.right,midY=bounds.centerY();
        // The radius is at least 17dp, or half the text height plus 6dp, but never more than half
        // the bounds height minus 2dp. A 44dp tall pill is capped at 20dp, leaving a 2dp margin
        // above and below.
        float radius=Math.min(Math.max(dp(17f),
                (smallText.descent()-smallText.ascent())/2f+dp(6f)),bounds.height()/2f-dp(2f));
        RectF pill=new RectF(left,midY-radius,right,midY+radius);
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(cameraPresentation?(pressed?0xE6454545:0xB3000000):
                pressed?0xFFEEEEEE:0xFAFFFFFF);
        canvas.drawRoundRect(pill,radius,radius,decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1,dp(1f)));
        decoration.setColor(cameraPresentation?0x99FFFFFF:
                pressed?0xFF999999:0xFFD7D7D7);
        canvas.drawRoundRect(pill,radius,radius,decoration);
        float start=(left+right-iconWidth-space-smallText.measureText(text))/2f;
        canvas.save();canvas.clipRect(pill);
        UiIcons.draw(canvas,"return_live",new RectF(start,midY-iconWidth/2f,
                start+iconWidth,midY+iconWidth/2f),
                smallText.getColor(),0f);
        canvas.drawText(text,start+iconWidth+space,
                midY-(smallText.ascent()+smallText.descent())/2f,smallText);
        canvas.restore();
    }

    private void handleTap(float x, float y) {
        // If nearby cannot open, the tap falls through to the later targets instead of being
        // consumed.
        if (nearbyButtonBounds.contains(x, y)) { if (openNearby()) return; }
        if (roomSettingsBounds.contains(x,y)) {
            // Opening settings restores the follow state from before the touch, undoing any change
            // the gesture made.
            following = followingBeforeTouch;
            requestRoomSettings();return;
        }
        if (reportedBrowsingHistory&&returnLiveBounds.contains(x,y)) { scrollToLatest(); return; }
        if (trophyButtonBounds.contains(x,y)) {
            // The trophy area always consumes the tap, even when the view is disabled or no
            // listener is set.
            if(isEnabled()&&marketRequestedListener!=null)marketRequestedListener.run();
            return;
        }
        // Invite and speaker focus consume the tap only when a listener is present; otherwise it
        // falls through.
        if (inviteRoomBounds.contains(x,y) && inviteRoomListener != null) {
            inviteRoomListener.onInviteRoomRequested(); return;
        }
        if (speakerFocusBounds.contains(x,y) && speakerFocusListener != null) {
            speakerFocusListener.onSpeakerFocusRequested(); return;
        }
        if (facingSwitchBounds.contains(x,y)) {
            toggleFacing();return;
        }
        // In room chat a tap on a message group goes to the group, not to its inline buttons.
        boolean nestedTarget=false;
        if(roomChat())for(GroupHit hit:groupHits)if(hit.bounds.contains(x,y)){nestedTarget=true;break;}
        for (MediaHit hit : mediaHits) {
            if (hit.bounds.contains(x, y)&&!nestedTarget) {
                // Action 2 selects the hit's group and asks for an explanation. Action 0 opens the
                // photo, and any other action opens the marker.
                if(hit.action==2&&conversationToolListener!=null){
                    selectedGroupKey=hit.groupKey;invalidate();
                    conversationToolListener.onConversationTool("explain");
                }else if(entryMediaListener!=null){
                    if(hit.action==0)entryMediaListener.onPhoto(hit.id,hit.active);
                    else entryMediaListener.onMarker(hit.id,hit.active);
                }
                // The tap is consumed even when no listener is set.
                return;
            }
        }
        for(CopyHit hit:copyHits)if(hit.bounds.contains(x,y)&&!nestedTarget){
            copyEntryText(hit.text);return;
        }
        for (VoiceHit hit : voiceHits) {
            if (hit.bounds.contains(x, y)&&!nestedTarget) {
                // A voice button with no text swallows the tap without reading anything aloud.
                if(hit.text.isEmpty())return;
                if (readAloudListener != null) readAloudListener.onReadAloud(hit.text,hit.language,false);
                else AppNotice.show(getContext(),ui("朗读音色尚未接入","Озвучивание недоступно"));
                return;
            }
        }
        // This loop ignores nestedTarget, so in room chat a tap on a group always ends up here.
        for (GroupHit hit : groupHits) {
            if (hit.bounds.contains(x, y)) {
                highlightId = hit.id;
                // In facing mode the timed highlight is cleared and the tap toggles which half is
                // selected.
                if(facingMode){highlightUntil=0L;toggleFacingSelection(hit);}
                else{
                    // Tapping the selected group again clears the selection. The highlight lasts
                    // 1.2 seconds.
                    selectedGroupKey=selectedGroupKey.equals(hit.key)?"":hit.key;
                    highlightUntil=SystemClock.uptimeMillis()+1_200L;invalidate();
                }
                return;
            }
        }
    }
    private void copyEntryText(String text){
        // Null or empty text leaves the clipboard unchanged and shows no notice.
        if(text==null||text.isEmpty())return;
        ClipboardManager clipboard=(ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard==null)return;
        clipboard.setPrimaryClip(ClipData.newPlainText(ui("翻译","Перевод"),text));
        AppNotice.show(getContext(),ui("已复制","Скопировано"));
    }
    private boolean requestRoomSettings(){return false;}
    private void toggleFacingSelection(GroupHit hit){
        Group group=groupByKey(hit.key);
        // A hit whose group is no longer present is ignored.
        if(group==null)return;
        selectFacingGroup(group,hit.topHalf,true);
    }
}
