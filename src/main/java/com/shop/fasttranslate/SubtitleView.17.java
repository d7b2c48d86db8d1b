package com.shop.fasttranslate;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.util.LongSparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleView extends View {
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private long contentRevision;
    private long lastDrawnRevision;
    private long lastReflowDurationMs;
    private long maxReflowDurationMs;
    private long lastDrawDurationMs;
    private long maxDrawDurationMs;
    private long lastDrawAtMs;
    private long drawCount;
    private final RectF assistantAvatarBounds = new RectF();
    private final ArrayList<Rect> displayCutouts = new ArrayList<>();
    private boolean lastDrawIssueVisible;
    private int insetLeft;
    private int insetRight;
    private int insetBottom;
    private int footerInsetLeft;
    private int footerInsetRight;
    private int footerBarLeft;
    private int footerBarRight;
    private boolean reportedBrowsingHistory;

    private CaptureMode captureMode = CaptureMode.HOLD_TO_TALK;
    private CaptureState captureState = CaptureState.PAUSED;
    private boolean continuationEnabled = false;
    private boolean directTranslationEnabled;
    private boolean textAnimationsEnabled = false;
    private boolean holdingCapture;
    private boolean facingMode;
    private boolean cameraPresentation;
    private final Path activeTextMask = new Path();
    private final Rect clipBounds = new Rect();
    /**
     * Capacity must match the limit checked in MotionVisitor.visit.
     */
    private final MotionDrawCell[] drawCells = new MotionDrawCell[32];
    private int drawCellCount;

    private static final class MotionDrawCell {
        CellGeometry geometry;
        float progress;
    }

    public enum CaptureMode { CONTINUOUS, HOLD_TO_TALK }
    public enum CaptureState { PAUSED, CONNECTING, LISTENING, DRAINING }

    public interface OnContinuationModeListener { void onContinuationModeChanged(boolean enabled); }
    public interface OnFacingModeListener { void onFacingModeChanged(boolean enabled); }
    public interface OnFacingLayoutListener { void onFacingLayoutChanged(float splitFraction, boolean bottomPreview); }
    public interface OnCameraListener { void onCameraRequested(); }
    public interface OnFacingDragHintListener { void onFacingDragHintSeen(); }
    public interface OnHistoryModeListener { void onHistoryModeChanged(boolean enabled); }
    public interface OnManualTranslationListener { void onManualTranslationRequested(); }
    public interface OnTranslationRouteListener { void onTranslationRouteChanged(boolean directEnabled); }
    public interface OnInviteRoomListener { void onInviteRoomRequested(); }
    public interface OnBenchmarkRoomListener { void onConnectBenchmarkRoom(); }
    public interface OnSpeakerFocusListener { void onSpeakerFocusRequested(); }
    public interface OnReadAloudListener { void onReadAloud(String text, String language, boolean translation); }

    public interface OnCaptureControlListener {
        /** Editing a held capture cancels it unless overridden. */
        default void onHoldEdit() {
            onHoldCancel();
        }

        void onCaptureModeChanged(CaptureMode mode);

        void onContinuousToggle();

        void onHoldCancel();

        void onHoldRelease();

        void onHoldStart();
    }

    static final class TutorialTarget {
        final RectF bounds;
        final float radius;

        TutorialTarget(RectF bounds, float radius) {
            // Copies the rectangle so that later changes to the caller's RectF do not move the
            // target.
            this.bounds = new RectF(bounds);
            this.radius = radius;
        }
    }

    private static final class Group {
        final long id;
        final int part;
        final String key;
        final String language;
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();
        String original = "";
        String translation = "";
        float fontSize;
        float height;
        float top;
        float textTop;
        float translationTop;
        float separatorTop;
        boolean overfull;
        TextPaint originalPaint;
        TextPaint translationPaint;
        StaticLayout originalLayout;
        StaticLayout translationLayout;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // The key combines id and part, so 7 and 2 give "7:2"; each part of one entry gets its
            // own group key.
            key = id + ":" + part;
            this.language = language;
        }
    }

    private static final class Entry {
        final long id;
        String original;
        String lastVisibleSource = "";
        String translation = "";
        String stableTranslationPrefix = "";
        String language;
        boolean committed;
        boolean originalFinal;
        boolean chunkPreviewAdopted;
        boolean interrupted;
        boolean expanded;
        boolean complete;
        boolean roomSelf;
        boolean continuousRussian;
        boolean startsCorrectedDirection;
        boolean ultimateSourceRevision;
        int ultimatePreviewStage;
        long ordinal;
        long startedAt;
        long sourceReceivedAt;
        long targetReceivedAt;
        long roomSequence;
        String participant = "";
        String roomScope = "";
        String roomZh = "";
        String roomRu = "";
        String roomTranslationError = "";
        String ultimateRebasePrefix;
        StaggerTextModel sourceMotion;
        StaggerTextModel targetMotion;
        List<BilingualPagination.Page> offsetPages;
        final ArrayList<PageOffset> offsets = new ArrayList<>();

        Entry(long id, String original, String language) {
            this.id = id;
            this.original = original;
            this.language = language;
            sourceMotion = new StaggerTextModel(language);
            // Any source language other than "zh" gets a "zh" target model; only "zh" gets "ru".
            targetMotion = new StaggerTextModel("zh".equals(language) ? "ru" : "zh");
        }
    }

    interface EntryMediaListener {
        void onPhoto(long entryId, boolean expanded);
        void onMarker(long entryId, boolean expanded);
    }

    private static final class PageOffset {
        final int source;
        final int target;

        PageOffset(int source, int target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final class MotionSlice {
        final StaggerTextModel model;
        final int entryStart;
        final int groupStart;
        final int length;
        /**
         * Cached cell geometry, keyed by the cell id that the StaggerTextModel visitor reports.
         */
        final LongSparseArray<CellGeometry> geometry = new LongSparseArray<>();

        MotionSlice(StaggerTextModel model, int entryStart, int groupStart, int length) {
            this.model = model;
            this.entryStart = entryStart;
            this.groupStart = groupStart;
            this.length = length;
        }
    }

    private static final class CellGeometry {
        final StaticLayout layout;
        final int start;
        final int end;
        final Path path = new Path();
        final RectF bounds = new RectF();
        final ArrayList<TextRun> runs = new ArrayList<>();

        CellGeometry(StaticLayout layout, int start, int end) {
            this.layout = layout;
            this.start = start;
            this.end = end;
            layout.getSelectionPath(start, end, path);
            // Exact bounds are computed because they are used to cull cells against clipBounds.
            path.computeBounds(bounds, true);
            int first = layout.getLineForOffset(start);
            // Uses end - 1 so that a range ending exactly at a line break stays on its own line
            // and does not pull in the following empty line.
            int last = layout.getLineForOffset(Math.max(start, end - 1));
            for (int line = first; line <= last; line++) {
                int lineStart = Math.max(start, layout.getLineStart(line));
                int lineEnd = Math.min(end, layout.getLineEnd(line));
                // Trailing '\n' and '\r' are dropped so the run covers only glyphs that get drawn.
                while (lineEnd > lineStart) {
                    CharSequence text = layout.getText();
                    int index = lineEnd - 1;
                    if (text.charAt(index) == '\n' || layout.getText().charAt(index) == '\r') lineEnd--;
                    else break;
                }
                // A line left with only break characters adds no run, so runs can be empty while
                // path and bounds still hold the selection shape.
                if (lineStart >= lineEnd) continue;
                runs.add(new TextRun(layout, lineStart, lineEnd, line));
            }
        }
    }

    private static final class TextRun {
        final int start;
        final int end;
        final int contextStart;
        final int contextEnd;
        final float x;
        final float baseline;
        final boolean rtl;

        TextRun(StaticLayout layout, int start, int end, int line) {
            this.start = start;
            this.end = end;
            // The context spans the whole layout line, so shaping sees the neighbouring text even
            // when the run covers only part of it.
            contextStart = layout.getLineStart(line);
            contextEnd = layout.getLineEnd(line);
            x = layout.getPrimaryHorizontal(start);
            baseline = layout.getLineBaseline(line);
            rtl = layout.isRtlCharAt(start);
        }
    }

    private static final class ExactLineHeight implements LineHeightSpan {
        final int height;

        ExactLineHeight(float height) {
            this.height = Math.round(height);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int top, int bottom,
                                 Paint.FontMetricsInt metrics) {
            // Extra space is added only when the requested height is larger than the font's
            // natural line height; a smaller request leaves the metrics unchanged and never
            // shrinks the line.
            int before = Math.max(height, metrics.descent - metrics.ascent) - (metrics.descent - metrics.ascent);
            // Ascent is negative, so subtracting moves it upward. For height 41 and natural height
            // 30 the padding is 11: ascent grows by 5 and descent by 6. The odd pixel always goes
            // below the baseline.
            metrics.ascent -= before / 2;
            metrics.descent += before - before / 2;
            // Top and bottom are set to the padded ascent and descent so that the line box matches
            // the exact height.
            metrics.top = metrics.ascent;
            metrics.bottom = metrics.descent;
        }
    }

    /**
     * Captures a group's computed layout so that it can be restored onto the group later. Paints
     * and layouts are shared by reference, not cloned.
     */
    private static final class GroupLayout {
        final float fontSize;
        final float height;
        final float textTop;
        final float translationTop;
        final float separatorTop;
        final boolean overfull;
        final TextPaint originalPaint;
        final TextPaint translationPaint;
        final StaticLayout originalLayout;
        final StaticLayout translationLayout;

        GroupLayout(Group group) {
            fontSize = group.fontSize;
            height = group.height;
            textTop = group.textTop;
            translationTop = group.translationTop;
            separatorTop = group.separatorTop;
            overfull = group.overfull;
            originalPaint = group.originalPaint;
            translationPaint = group.translationPaint;
            originalLayout = group.originalLayout;
            translationLayout = group.translationLayout;
        }

        void apply(Group group) {
            group.fontSize = fontSize;
            group.height = height;
            group.textTop = textTop;
            group.translationTop = translationTop;
            group.separatorTop = separatorTop;
            group.overfull = overfull;
            group.originalPaint = originalPaint;
            group.translationPaint = translationPaint;
            group.originalLayout = originalLayout;
            group.translationLayout = translationLayout;
        }
    }

    private static final class GroupHit {
        final long id;
        final String key;
        final RectF bounds;
        final boolean topHalf;
        final float anchorY;

        GroupHit(Group group, RectF bounds) {
            // With no explicit half, the hit counts as the bottom half and is anchored at the
            // vertical centre of its bounds.
            this(group, bounds, false, bounds.centerY());
        }

        GroupHit(Group group, RectF bounds, boolean topHalf, float anchorY) {
            id = group.id;
            key = group.key;
            this.bounds = bounds;
            this.topHalf = topHalf;
            this.anchorY = anchorY;
        }
    }

    private static final class VoiceHit {
        final Group group;
        final RectF bounds;
        final String text;
        final String language;

        VoiceHit(Group group, RectF bounds, String text, String language) {
            this.group = group;
            this.bounds = bounds;
            this.text = text;
            this.language = language;
        }
    }

    private static final class MediaHit {
        final long id;
        final int action;
        final RectF bounds;
        String groupKey;
        final boolean active;

        MediaHit(long id, int action, RectF bounds, boolean active) {
            this.id = id;
            this.action = action;
            this.bounds = bounds;
            this.active = active;
        }
    }

    private static final class CopyHit {
        final RectF bounds;
        final String text;

        CopyHit(RectF bounds, String text) {
            this.bounds = bounds;
            this.text = text;
        }
    }

    public static final class DiagnosticSnapshot {
        public final long contentRevision;
        public final long lastDrawnRevision;
        public final long lastReflowDurationMs;
        public final long maxReflowDurationMs;
        public final long lastDrawDurationMs;
        public final long maxDrawDurationMs;
        public final long lastDrawAtMs;
        public final long drawCount;
        public final int entryCount;
        public final int groupCount;
        public final int width;
        public final int height;
        public final int readInsetLeft;
        public final int readInsetRight;
        public final int readInsetBottom;
        public final int footerInsetLeft;
        public final int footerInsetRight;
        public final int footerBarLeft;
        public final int footerBarRight;
        public final int cutoutCount;
        public final float avatarLeft;
        public final boolean browsingHistory;
        public final boolean facingMode;
        public final boolean issueVisible;
        public final boolean continuationEnabled;
        public final boolean textAnimationsEnabled;
        public final boolean directTranslationEnabled;
        public final CaptureMode captureMode;
        public final CaptureState captureState;
        public final boolean holdingCapture;
        public final boolean cameraPresentation;
        public final boolean cameraShowCaptions;

        /**
         * Values are read once when the snapshot is built; later changes to the view do not show
         * up in it.
         */
        DiagnosticSnapshot(SubtitleView view) {
            contentRevision = view.contentRevision;
            lastDrawnRevision = view.lastDrawnRevision;
            lastReflowDurationMs = view.lastReflowDurationMs;
            maxReflowDurationMs = view.maxReflowDurationMs;
            lastDrawDurationMs = view.lastDrawDurationMs;
            maxDrawDurationMs = view.maxDrawDurationMs;
            lastDrawAtMs = view.lastDrawAtMs;
            drawCount = view.drawCount;
            entryCount = view.entries.size();
            groupCount = view.groups.size();
            width = view.getWidth();
            height = view.getHeight();
            readInsetLeft = view.insetLeft;
            readInsetRight = view.insetRight;
            readInsetBottom = view.insetBottom;
            footerInsetLeft = view.footerInsetLeft;
            footerInsetRight = view.footerInsetRight;
            footerBarLeft = view.footerBarLeft;
            footerBarRight = view.footerBarRight;
            cutoutCount = view.displayCutouts.size();
            avatarLeft = view.assistantAvatarBounds.left;
            browsingHistory = view.reportedBrowsingHistory;
            facingMode = view.facingMode;
            issueVisible = view.lastDrawIssueVisible;
            continuationEnabled = view.continuationEnabled;
            textAnimationsEnabled = view.textAnimationsEnabled;
            directTranslationEnabled = view.directTranslationEnabled;
            captureMode = view.captureMode;
            captureState = view.captureState;
            holdingCapture = view.holdingCapture;
            cameraPresentation = view.cameraPresentation;
            // This field is always false in every snapshot.
            cameraShowCaptions = false;
        }
    }

    /**
     * One visitor is bound to a slice and layout before each visit pass, and it writes into the
     * view's shared drawCells and activeTextMask.
     */
    private final class MotionVisitor implements StaggerTextModel.CellVisitor {
        private MotionSlice slice;
        private StaticLayout layout;

        void bind(MotionSlice slice, StaticLayout layout) {
            this.slice = slice;
            this.layout = layout;
        }

        @Override
        public void visit(long id, int start, int end, float progress) {
            // The limit is the length of drawCells; any cells beyond the 32nd in one pass are
            // dropped silently.
            if (drawCellCount >= 32) return;
            // Cell offsets are entry-relative. Only the part that falls inside this slice's window
            // is kept.
            int clippedStart = Math.max(start, slice.entryStart);
            int clippedEnd = Math.min(end, slice.entryStart + slice.length);
            if (clippedStart >= clippedEnd) return;
            // Maps the clipped range into the group layout. With entryStart 10, groupStart 4 and
            // length 5, a cell 8..13 clips to 10..13 and lands at 4..7.
            int layoutStart = slice.groupStart + clippedStart - slice.entryStart;
            int layoutEnd = slice.groupStart + clippedEnd - slice.entryStart;
            // Ranges that fall outside the current layout text are skipped instead of being
            // measured.
            if (layoutStart < 0 || layoutEnd > layout.getText().length()) return;
            CellGeometry geometry = slice.geometry.get(id);
            // Cached geometry is reused only when the cell id maps to the same range in the same
            // layout object; otherwise the selection path is rebuilt.
            if (geometry == null || geometry.start != layoutStart || geometry.end != layoutEnd
                    || geometry.layout != layout) {
                geometry = new CellGeometry(layout, layoutStart, layoutEnd);
                slice.geometry.put(id, geometry);
            }
            // Cells entirely outside clipBounds are culled after caching, so their geometry
            // remains available for later frames.
            if (geometry.bounds.right <= clipBounds.left || geometry.bounds.left >= clipBounds.right
                    || geometry.bounds.bottom <= clipBounds.top || geometry.bounds.top >= clipBounds.bottom) {
                return;
            }
            // The draw cell objects are reused, and the counter is advanced only for cells that
            // will be drawn.
            MotionDrawCell draw = drawCells[drawCellCount++];
            draw.geometry = geometry;
            draw.progress = progress;
            // The mask accumulates the outline of every visible animated cell in this pass.
            activeTextMask.addPath(geometry.path);
        }
    }
}
