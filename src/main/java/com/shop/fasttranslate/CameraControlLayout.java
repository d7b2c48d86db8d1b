/*
 * Lays out visible buttons in rows that wrap at the content width, and returns each button's slot
 * plus the total panel height. Rows are filled in array order. Each row is then spread to full
 * width and placed bottom-up, so the first row is the lowest.
 */
package com.shop.fasttranslate;

final class CameraControlLayout {
    static final class Slot {
        final int left;
        final int top;
        final int width;
        final int height;

        Slot(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    static final class Result {
        final Slot[] slots;
        final int floatingHeight;

        Result(Slot[] slots, int floatingHeight) {
            this.slots = slots;
            this.floatingHeight = floatingHeight;
        }
    }

    /**
     * preferredWidths and visible must have the same length, or IllegalArgumentException is
     * thrown. Hidden buttons get a null slot. With no visible button the height still counts one
     * row.
     */
    static Result calculate(int availableWidth, int paddingLeft, int paddingRight,
                            int paddingTop, int paddingBottom, int margin, int gap,
                            int buttonHeight, int[] preferredWidths, boolean[] visible) {
        if (preferredWidths.length != visible.length) throw new IllegalArgumentException();
        int contentLeft = Math.max(0, paddingLeft) + margin;
        int contentRight = Math.max(contentLeft + 1, availableWidth - Math.max(0, paddingRight) - margin);
        int contentWidth = contentRight - contentLeft;
        int[] rows = new int[preferredWidths.length];
        int[] widths = new int[preferredWidths.length];
        int rowCount = 1;
        int rowChildren = 0;
        int rowWidth = 0;
        for (int i = 0; i < preferredWidths.length; i++) {
            if (!visible[i]) {
                rows[i] = -1;
                continue;
            }
            int width = Math.max(1, Math.min(contentWidth, preferredWidths[i]));
            // A row wraps only if it already holds a button, so an over-wide button gets its own
            // row at the clamped width. Example: content width 300, gap 10, widths 120, 120, 120:
            // the first two need 250, and adding the third would make 380, so the third starts row
            // 1.
            if (rowChildren > 0 && rowWidth + gap + width > contentWidth) {
                rowCount++;
                rowChildren = 0;
                rowWidth = 0;
            }
            rows[i] = rowCount - 1;
            widths[i] = width;
            rowWidth += (rowChildren > 0 ? gap : 0) + width;
            rowChildren++;
        }

        int verticalPadding = Math.max(0, paddingTop) + Math.max(0, paddingBottom);
        int floatingHeight = verticalPadding + margin * 2
                + rowCount * buttonHeight + Math.max(0, rowCount - 1) * gap;
        Slot[] slots = new Slot[preferredWidths.length];
        for (int row = 0; row < rowCount; row++) {
            int rowChildCount = 0;
            int totalWidth = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != row) continue;
                rowChildCount++;
                totalWidth += widths[i];
            }
            // 行内剩余宽度平均分配到按钮之间；只有一个按钮时居中。
            float spacing = rowChildCount > 1
                    ? (float) (contentWidth - totalWidth) / (rowChildCount - 1) : 0f;
            float cursor = contentLeft;
            if (rowChildCount == 1) cursor += (contentWidth - totalWidth) / 2f;
            // Row r gets top margin + (rowCount - 1 - r) * (buttonHeight + gap). With two rows,
            // row 0 sits one button height plus a gap below row 1.
            int top = floatingHeight - verticalPadding - margin - buttonHeight
                    - row * (buttonHeight + gap);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != row) continue;
                slots[i] = new Slot(Math.round(cursor), top, widths[i], buttonHeight);
                cursor += widths[i] + spacing;
            }
        }
        return new Result(slots, floatingHeight);
    }
}
