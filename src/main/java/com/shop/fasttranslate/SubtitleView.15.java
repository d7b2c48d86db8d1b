package com.shop.fasttranslate;

import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;

public final class SubtitleView extends View {
    public enum CaptureMode { CONTINUOUS, HOLD_TO_TALK }
    public enum CaptureState { PAUSED, CONNECTING, LISTENING, DRAINING }

    private static final class Group {
        final long id;
        final int part;
        final String key;
        final String language;
        final ArrayList<Entry> members=new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts=new ArrayList<>();
        final ArrayList<Integer> partIndices=new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices=new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices=new ArrayList<>();
        float top;
        float height;
        float textTop;
        float translationTop;
        float separatorTop;
        String original="";
        String translation="";
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        float fontSize;
        boolean overfull;
        TextPaint originalPaint;
        TextPaint translationPaint;

        Group(long id,int part,String language){
            this.id=id;
            this.part=part;
            // Entries can be split into parts, so the key joins id and part. groupById returns
            // only the first part's group.
            key=id+":"+part;
            this.language=language;
        }
    }

    private final ArrayList<Entry> entries=new ArrayList<>();
    private final ArrayList<Group> groups=new ArrayList<>();
    private OnManualTranslationListener manualTranslationListener;
    private Runnable marketRequestedListener;
    private Runnable historyRequestedListener;
    private Runnable meetingModeListener;
    private boolean meetingRecording;
    private boolean meetingSummarizing;
    private boolean reportedBrowsingHistory;
    private float scrollPosition;
    private float totalHeight;
    private float topPadding;
    private float headerHeight;
    private float headerGap;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private boolean following=true;
    private boolean facingMode;
    private boolean facingLanguagesSwapped;
    private boolean cameraPresentation;
    private float facingSplitFraction=0.50f;
    /**
     * No real id is expected to equal this, so until one is set latestGroup falls back to the last
     * visible group.
     */
    private long activeId=Long.MIN_VALUE;
    private String issue="";
    private CaptureMode captureMode=CaptureMode.HOLD_TO_TALK;
    private CaptureState captureState=CaptureState.PAUSED;
    private boolean holdingCapture;

    private RectF facingPanelBounds(boolean upper){
        return upper?new RectF(insetLeft,facingPanelsTop(),getWidth()-insetRight,facingUpperBottom())
            :new RectF(insetLeft,facingLowerTop(),getWidth()-insetRight,facingPanelsBottom());
    }
    private float facingInnerBottom(){return dp(10);}
    private float panelTextHeight(){
        return Math.max(1f,facingPanelHeight()-topPadding-facingInnerBottom()-headerHeight-headerGap);
    }
    /**
     * Floored at 1, unlike the overload, so callers get a non-zero height.
     */
    private float panelViewportHeight(){
        return Math.max(1f,panelViewportHeight(facingPanelHeight()));
    }
    private float panelViewportHeight(float panelHeight){
        return Math.max(0f,panelHeight-topPadding-facingInnerBottom());
    }
    /**
     * Scroll for one facing panel: the part of the content whose bottom lines up with the bottom
     * of the viewport, kept within 0 and the content's overflow. Example: totalHeight 1000,
     * panelHeight 400, viewport 360, scrollPosition 500 gives min(600, 460) = 460.
     */
    private float facingPanelScroll(float panelHeight){
        float maxScroll=Math.max(0f,totalHeight-panelHeight);
        float exposedTail=scrollPosition+panelViewportHeight()-panelHeight;
        return Math.max(0f,Math.min(maxScroll,exposedTail));
    }
    /**
     * Both sizes are floored at 1 when the insets use up the view.
     */
    private float contentWidth(){return Math.max(1,getWidth()-insetLeft-insetRight);}
    private float contentHeight(){return Math.max(1,getHeight()-insetTop-insetBottom);}
    /**
     * Linear scan; returns the first entry with the id, or null.
     */
    private Entry find(long id){
        for(Entry entry:entries)if(entry.id==id)return entry;
        return null;
    }
    private Group groupByKey(String key){
        for(Group group:groups)if(group.key.equals(key))return group;
        return null;
    }
    private Group groupById(long id){
        for(Group group:groups)if(group.id==id)return group;
        return null;
    }
    /**
     * Prefers the visible group holding the active entry. If several do, the last one in list
     * order wins. Otherwise it returns the last visible group, or null when none is visible.
     */
    private Group latestGroup(){
        Group result=null;
        Group latest=null;
        for(Group group:groups){
            if(!visibleGroup(group))continue;
            latest=group;
            for(Entry item:group.members)if(visibleEntry(item)&&item.id==activeId)result=group;
        }
        return result==null?latest:result;
    }
    /**
     * The visible group under the middle of the viewport. A group that spans the centre scores 0;
     * others score by the distance from their own middle. On a tie the earlier group is kept,
     * because the test is strict <.
     */
    private Group nearest(){
        float center=scrollPosition+(facingMode?panelViewportHeight():usableHeight())/2f;
        Group result=null;
        float best=Float.MAX_VALUE;
        for(Group group:groups){
            if(!visibleGroup(group))continue;
            float distance=group.top<=center&&group.top+group.height>=center?0f
                :Math.abs(group.top+group.height/2f-center);
            if(distance<best){
                best=distance;
                result=group;
            }
        }
        return result;
    }
    /**
     * In camera presentation the description is cleared and nothing else is built.
     */
    private void updateAccessibility(){
        if(cameraPresentation){
            if(getContentDescription()!=null&&!"".contentEquals(getContentDescription()))
                setContentDescription("");
            return;
        }
        Group group=following?latestGroup():nearest();
        String text=group==null?issue:(("zh".equals(group.language)?
            ui("中文译为俄文","С китайского на русский"):
            ui("俄文译为中文","С русского на китайский"))+"\n"+
            group.original+(group.translation.isEmpty()?"":"\n"+group.translation));
        // The empty prompt replaces the group text and carries the issue itself.
        if(shouldDrawEmptyPrompt()){
            text=(roomChat()?ui(
                "大家好，发一句话或按住说话，就能开始交流。译文会留在这里，慢慢聊。",
                "Привет! Напишите сообщение или удерживайте кнопку, пока говорите. "
                    +"Перевод останется здесь — общайтесь в своём темпе."):ui(
                "示例\n"+emptySampleText("zh")+"\n"+emptySampleText("ru"),
                "Пример\n"+emptySampleText("ru")+"\n"+emptySampleText("zh")))
                +(issue.isEmpty()?"":"\n"+issue);
        }
        if(roomChat()){
            text+=ui("\n翻译群聊，我的消息在右边，其他人的消息在左边",
                "\nЧат с переводом. Ваши сообщения справа, "
                    +"сообщения собеседников слева.");
            if(group!=null&&!group.members.isEmpty())
                text+=roomEntryStatus(group.members.get(0));
        }else{
            text+=facingMode?(facingLanguagesSwapped?ui(
                "\n面对面模式，上方中文旋转，下方俄文",
                "\nРежим лицом к лицу. Сверху китайский, снизу русский."):ui(
                "\n面对面模式，上方俄文旋转，下方中文",
                "\nРежим лицом к лицу. Сверху русский, снизу китайский.")):
                ui("\n横屏双语模式","\nАльбомный режим с двумя языками.");
            text+=ui("，右下角可切换"," Переключатель внизу справа.");
        }
        if(facingMode)text+=ui("\n拖动分隔线调整两侧大小。",
            "\nПеретащите разделитель, чтобы изменить размеры. ")+
            (FacingDividerPolicy.centered(facingSplitFraction)?
                ui("点无限图标交换中俄。","Коснитесь знака бесконечности, чтобы поменять языки. "):
                ui("点箭头让分隔线回到正中。","Коснитесь стрелки, чтобы вернуть разделитель в центр. "))+
                ui("上方占比 ","Верхняя часть: ")+Math.round(facingSplitFraction*100f)+"%";
        if(manualTranslationListener!=null)text+=ui(
            "\n点按键盘可打字翻译","\nКоснитесь клавиатуры, чтобы перевести текст.");
        if(roomChat())text+=ui(
            "\n左上角是聊天设置，可查看二维码、成员和房间记录",
            "\nСлева вверху — настройки чата: QR-код, участники и сообщения комнаты.");
        if((facingMode||roomChat())&&historyRequestedListener!=null)text+=ui(
            "\n历史记录：查看已保存的翻译和AI对话总结",
            "\nИстория переводов и итогов разговоров.");
        if(facingMode&&marketRequestedListener!=null)text+=ui(
            "\n中俄大市场：查看和发布便民信息",
            "\nКитайско-российский рынок: объявления и поиск.");
        if(facingMode&&meetingModeListener!=null)text+="\n"+(meetingRecording?ui(
            "AI对话总结正在记录，点按结束总结",
            "Идёт запись. Нажмите, чтобы подвести итоги."):meetingSummarizing?ui(
            "AI对话总结正在生成",
            "Подводим итоги…"):ui(
            "点按开始AI对话总结，结束后整理本次聊天的重点、结论和待办",
            "Начните запись, чтобы получить итоги разговора."));
        text+="\n"+(captureMode==CaptureMode.CONTINUOUS?ui(
            "实时翻译","Автоперевод")+", "+captureAccessibilityState()
            :ui("按住说话","Удерживайте для записи")+", "+captureAccessibilityState());
        if(reportedBrowsingHistory)text+=ui(
            "\n正在查看历史，点击回到实时继续跟随",
            "\nВы просматриваете историю. Нажмите, чтобы вернуться к новым репликам.");
        // With no group the text already is the issue, so it is added only when a group is shown.
        if(group!=null&&!issue.isEmpty())text+="\n"+issue;
        // The description is set only when it changed, so an identical description is not
        // reapplied.
        if(!text.contentEquals(getContentDescription()!=null?getContentDescription():""))
            setContentDescription(text);
    }
    private String captureAccessibilityState(){
        // While held, PAUSED and CONNECTING both read as "preparing".
        if(holdingCapture){
            if(captureState==CaptureState.LISTENING)return ui(
                "正在收音，松开发送","Идёт запись. Отпустите, чтобы перевести.");
            if(captureState==CaptureState.DRAINING)return ui(
                "等待收音，松开取消","Подождите или отпустите, чтобы отменить.");
            return ui("正在准备，松开结束","Готовлюсь. Отпустите, чтобы завершить.");
        }
        if(captureState==CaptureState.LISTENING)return ui("正在收音","Идёт запись");
        if(captureState==CaptureState.CONNECTING)return ui("正在连接","Подключение");
        if(captureState==CaptureState.DRAINING)return ui("正在完成上一句","Завершаю перевод");
        return ui("已暂停","На паузе");
    }
}
