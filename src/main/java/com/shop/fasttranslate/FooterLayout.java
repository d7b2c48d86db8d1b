/*
 * Computes pixel rectangles for footer buttons in several arrangements, each spanning left to
 * right with its lowest row ending at bottom. Every entry point fills a nine-slot Box array whose
 * positions Result's constructor maps to names (0 avatar through 8 rotate), and wraps that array
 * in a Result. Slots an arrangement leaves out get a zero-size Box at the origin. compute and
 * landscape size buttons from a square side capped by structurePx, while focused and compact use
 * rows 44 times structurePx tall, with a body row above stacked tool rows. Only toolRows is
 * mutable, and the stacked arrangements set it after construction.
 */
package com.shop.fasttranslate;

final class FooterLayout {
    private FooterLayout() {
    }

    /**
     * sideSize is the square button size, capped at structurePx. One row is chosen when four main
     * buttons of at least landscapeMainMinWidthPx fit beside four squares and seven gaps;
     * mainWidth then takes all leftover width, so the row ends exactly at right. Example: width
     * 1000, maxGapPx 20, structurePx 100 and minimum 100 give gap 20 and side 100; 940 <= 1000
     * selects one row, with mainWidth 115 and handsWidth 47.5.
     */
    static Result compute(
            float left,
            float right,
            float bottom,
            float structurePx,
            float maxGapPx,
            float landscapeMainMinWidthPx
    ) {
        // Clamped to at least 1 so a reversed or empty span still gives positive widths from the
        // divisions below.
        float availableWidth = Math.max(1f, right - left);
        // The gap is one fortieth of the width but never more than maxGapPx.
        float gap = Math.min(maxGapPx, availableWidth / 40f);
        // The 0.001 floor keeps the computed side positive before structurePx caps it.
        float sideSize = Math.min(
                structurePx,
                Math.max(0.001f, (availableWidth - gap * 3f) / 6.6f)
        );
        boolean singleRow = availableWidth >= landscapeMainMinWidthPx * 4f
                + sideSize * 4f + gap * 7f;
        float mainWidth = singleRow
                ? (availableWidth - sideSize * 4f - gap * 7f) / 4f
                : (availableWidth - sideSize * 2f - gap * 3f) / 2f;
        // Two hands slots plus one gap fill exactly one mainWidth; the size is clamped to 0 when
        // mainWidth is narrower than the gap.
        float handsWidth = Math.max(0f, (mainWidth - gap) / 2f);
        Box[] boxes = new Box[9];

        if (singleRow) {
            float top = bottom - sideSize;
            float cursor = left;
            // order gives slot indices from left to right and widths gives the matching widths, so
            // the two arrays must stay aligned. The widths plus eight gaps sum to availableWidth
            // because two hands slots and a gap equal one mainWidth.
            int[] order = {0, 1, 2, 7, 4, 6, 3, 5, 8};
            float[] widths = {
                    sideSize, mainWidth, mainWidth, sideSize, sideSize,
                    mainWidth, handsWidth, handsWidth, sideSize
            };
            for (int index = 0; index < order.length; index++) {
                boxes[order[index]] = new Box(cursor, top, widths[index], sideSize);
                cursor += widths[index] + gap;
            }
        } else {
            // Two rows of squares with one gap between them, the lower row ending at bottom;
            // keyboard and trophy sit under hold and share its width.
            float topRow = bottom - sideSize * 2f - gap;
            float bottomRow = bottom - sideSize;
            float secondRowLeft = left + sideSize + gap;
            float handsLeft = secondRowLeft + mainWidth + gap;
            // Right-aligning camera and rotate lands them exactly one gap after the second main
            // column, since 2 sides, 2 mains and 3 gaps equal availableWidth.
            float thirdRowRight = right - sideSize;
            boxes[0] = new Box(left, topRow, sideSize, sideSize);
            boxes[1] = new Box(secondRowLeft, topRow, mainWidth, sideSize);
            boxes[2] = new Box(handsLeft, topRow, mainWidth, sideSize);
            boxes[7] = new Box(thirdRowRight, topRow, sideSize, sideSize);
            boxes[4] = new Box(left, bottomRow, sideSize, sideSize);
            boxes[6] = new Box(secondRowLeft, bottomRow, mainWidth, sideSize);
            boxes[3] = new Box(handsLeft, bottomRow, handsWidth, sideSize);
            boxes[5] = new Box(
                    handsLeft + handsWidth + gap,
                    bottomRow,
                    handsWidth,
                    sideSize
            );
            boxes[8] = new Box(thirdRowRight, bottomRow, sideSize, sideSize);
        }
        // toolRows keeps its default of 1 for both arrangements.
        return new Result(boxes, singleRow, sideSize, gap, mainWidth);
    }

    /**
     * Lays out one row of live, hold, keyboard and rotate. mainWidth takes whatever the two
     * squares and three gaps leave, so the row fills availableWidth exactly, and toolRows stays 1.
     */
    static Result landscape(
            float left,
            float right,
            float bottom,
            float structurePx,
            float maxGapPx
    ) {
        float availableWidth = Math.max(1f, right - left);
        float gap = Math.min(maxGapPx, availableWidth / 40f);
        // The result is positive because gap is at most a fortieth of the width.
        float sideSize = Math.min(structurePx, (availableWidth - gap * 3f) / 6f);
        float mainWidth = (availableWidth - sideSize * 2f - gap * 3f) / 2f;
        float top = bottom - sideSize;
        float cursor = left;
        Box live = new Box(cursor, top, mainWidth, sideSize);
        cursor = live.right + gap;
        Box hold = new Box(cursor, top, mainWidth, sideSize);
        cursor = hold.right + gap;
        Box keyboard = new Box(cursor, top, sideSize, sideSize);
        cursor = keyboard.right + gap;
        Box rotate = new Box(cursor, top, sideSize, sideSize);
        // One shared zero-size box marks all five unused slots.
        Box hidden = new Box(0f, 0f, 0f, 0f);
        return new Result(
                new Box[]{hidden, live, hold, keyboard, hidden, hidden, hidden, hidden, rotate},
                true,
                sideSize,
                gap,
                mainWidth
        );
    }

    /**
     * Portrait delegates to compact with the same minimum width. Landscape spreads live, hold,
     * keyboard and rotate as four equal boxes, 44 times structurePx tall, across the whole width
     * with three gaps.
     */
    static Result focused(
            float left,
            float right,
            float bottom,
            float structurePx,
            boolean landscape,
            float landscapeActionMinWidthPx
    ) {
        if (!landscape) {
            return compact(left, right, bottom, structurePx, false, landscapeActionMinWidthPx);
        }
        float availableWidth = Math.max(1f, right - left);
        // The gap is at most one forty-fifth of the width and at most 6 times structurePx.
        float gap = Math.min(structurePx * 6f, availableWidth / 45f);
        float height = structurePx * 44f;
        float actionWidth = Math.max(1f, (availableWidth - gap * 3f) / 4f);
        float top = bottom - height;
        Box hidden = new Box(0f, 0f, 0f, 0f);
        // step is one action width plus one gap, so 2f * step + left and left + step * 3f are the
        // third and fourth columns.
        float step = actionWidth + gap;
        Box live = new Box(left, top, actionWidth, height);
        Box hold = new Box(left + actionWidth + gap, top, actionWidth, height);
        Box keyboard = new Box(2f * step + left, top, actionWidth, height);
        Box rotate = new Box(left + step * 3f, top, actionWidth, height);
        Result result = new Result(
                new Box[]{hidden, live, hold, keyboard, hidden, hidden, hidden, hidden, rotate},
                true,
                height,
                gap,
                actionWidth
        );
        // This arrangement has no tool rows, so the default of 1 is overwritten.
        result.toolRows = 0;
        return result;
    }

    /**
     * Landscape forwards to the other overload, using one row height as the minimum action width.
     * Portrait puts live and hold side by side, then packs history, keyboard, trophy, camera and
     * rotate (slots 6, 3, 5, 7, 8) into tool rows.
     */
    static Result focused(
            float left,
            float right,
            float bottom,
            float structurePx,
            boolean landscape,
            float[] toolItemMinWidthsPx
    ) {
        if (landscape) {
            return focused(left, right, bottom, structurePx, true, structurePx * 44f);
        }
        float availableWidth = Math.max(1f, right - left);
        float gap = Math.min(structurePx * 6f, availableWidth / 45f);
        float toolGap = Math.min(structurePx * 2f, availableWidth / 100f);
        float height = structurePx * 44f;
        float bodyWidth = Math.max(1f, (availableWidth - gap) / 2f);
        int[] order = {6, 3, 5, 7, 8};
        // Columns are how many items as wide as the row is tall fit with toolGap between them; the
        // 0.01 lets an exact fit survive float rounding. Example: structurePx 2 and width 400 give
        // height 88, toolGap 4, floor(404.01 / 92) = 4 columns and 2 rows.
        int columns = Math.min(
                order.length,
                Math.max(1, (int) ((availableWidth + toolGap + 0.01f) / (height + toolGap)))
        );
        int rows = (order.length + columns - 1) / columns;
        // The block is the body row, one gap, and the tool rows stacked without spacing, so the
        // last tool row ends at bottom.
        float top = bottom - height * (rows + 1f) - gap;
        Box hidden = new Box(0f, 0f, 0f, 0f);
        Box[] boxes = new Box[]{hidden, hidden, hidden, hidden, hidden, hidden, hidden, hidden, hidden};
        boxes[1] = new Box(left, top, bodyWidth, height);
        boxes[2] = new Box(left + bodyWidth + gap, top, bodyWidth, height);
        int itemIndex = 0;
        for (int row = 0; row < rows; row++) {
            int rowCount = Math.min(columns, order.length - itemIndex);
            // Each row divides the full width among its own items, so a short final row gets wider
            // items; in the example, row 0 holds four items of 97 and row 1 one item of 400.
            float itemWidth = (availableWidth - toolGap * (rowCount - 1f)) / rowCount;
            float rowTop = top + height + gap + row * height;
            float cursor = left;
            for (int col = 0; col < rowCount; col++, itemIndex++) {
                boxes[order[itemIndex]] = new Box(cursor, rowTop, itemWidth, height);
                cursor += itemWidth + toolGap;
            }
        }
        Result result = new Result(boxes, false, height, gap, bodyWidth);
        result.toolRows = rows;
        return result;
    }

    /**
     * Uses the same stacked body-and-tools arrangement as portrait focused. Here the column count
     * comes from landscapeActionMinWidthPx instead of the row height, and landscape leaves trophy
     * (slot 5) hidden.
     */
    static Result compact(
            float left,
            float right,
            float bottom,
            float structurePx,
            boolean landscape,
            float landscapeActionMinWidthPx
    ) {
        float availableWidth = Math.max(1f, right - left);
        float gap = Math.min(structurePx * 6f, availableWidth / 45f);
        float height = structurePx * 44f;
        float bodyWidth = Math.max(1f, (availableWidth - gap) / 2f);
        Box hidden = new Box(0f, 0f, 0f, 0f);
        int[] order = landscape
                ? new int[]{6, 3, 7, 8}
                : new int[]{6, 3, 5, 7, 8};
        float toolGap = Math.min(structurePx * 2f, availableWidth / 100f);
        // The divisor is floored at 1, so a zero or negative minimum width cannot divide by zero
        // or flip the sign.
        int columns = Math.min(
                order.length,
                Math.max(
                        1,
                        (int) ((availableWidth + toolGap) / Math.max(
                                1f,
                                landscapeActionMinWidthPx + toolGap
                        ))
                )
        );
        int rows = (order.length + columns - 1) / columns;
        float top = bottom - height * (rows + 1f) - gap;
        Box[] boxes = new Box[]{hidden, hidden, hidden, hidden, hidden, hidden, hidden, hidden, hidden};
        boxes[1] = new Box(left, top, bodyWidth, height);
        boxes[2] = new Box(left + bodyWidth + gap, top, bodyWidth, height);
        int itemIndex = 0;
        for (int row = 0; row < rows; row++) {
            int rowCount = Math.min(columns, order.length - itemIndex);
            float itemWidth = Math.max(
                    1f,
                    (availableWidth - toolGap * (rowCount - 1f)) / rowCount
            );
            float rowTop = top + height + gap + row * height;
            for (int col = 0; col < rowCount; col++, itemIndex++) {
                // The x position comes straight from the column index, so no running cursor is
                // needed.
                boxes[order[itemIndex]] = new Box(
                        left + col * (itemWidth + toolGap),
                        rowTop,
                        itemWidth,
                        height
                );
            }
        }
        Result result = new Result(boxes, false, height, gap, bodyWidth);
        result.toolRows = rows;
        return result;
    }

    /**
     * Stores edges rather than a size, with width and height derived; a zero-size box at the
     * origin marks a hidden slot.
     */
    static final class Box {
        final float left;
        final float top;
        final float right;
        final float bottom;

        Box(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.right = left + width;
            this.bottom = top + height;
        }

        float width() {
            return right - left;
        }

        float height() {
            return bottom - top;
        }
    }

    /**
     * Names the slots by array position, so every arrangement must pass at least nine boxes in
     * this order. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    static final class Result {
        /**
         * Count of stacked tool rows; it stays 1 unless focused or compact overwrite it.
         */
        int toolRows = 1;
        final Box avatar, live, hold, keyboard, invite, trophy, history, camera, rotate;
        /**
         * True for the one-row results of compute, landscape and landscape focused.
         */
        final boolean single;
        /**
         * Holds the square side for compute and landscape, and the row height for the stacked
         * arrangements.
         */
        final float height;
        final float gap;
        /**
         * Holds the main button width, or the body or action width in the other arrangements.
         */
        final float mainWidth;

        Result(
                Box[] boxes,
                boolean single,
                float height,
                float gap,
                float mainWidth
        ) {
            this.avatar = boxes[0];
            this.live = boxes[1];
            this.hold = boxes[2];
            this.keyboard = boxes[3];
            this.invite = boxes[4];
            this.trophy = boxes[5];
            this.history = boxes[6];
            this.camera = boxes[7];
            this.rotate = boxes[8];
            this.single = single;
            this.height = height;
            this.gap = gap;
            this.mainWidth = mainWidth;
        }
    }
}
