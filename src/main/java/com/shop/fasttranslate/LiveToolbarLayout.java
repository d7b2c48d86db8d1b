/*
 * Places four toolbar buttons in a block that spans left to right, with its bottom edge at bottom.
 * Buttons are 44 dp tall, and gaps are 6 dp or a 45th of the width, whichever is smaller. The
 * shorter overloads default to a 76 dp minimum button width and the non-compact layout. Result
 * carries the boxes, one button's height and the whole block's height.
 */
package com.shop.fasttranslate;

final class LiveToolbarLayout {
    static Result compute(float left, float right, float bottom, float density) {
        return compute(left, right, bottom, density, 76f * density);
    }

    static Result compute(float left, float right, float bottom, float density,
                          float minimumButtonWidth) {
        return compute(left, right, bottom, density, minimumButtonWidth, false);
    }

    static Result compute(float left, float right, float bottom, float density,
                          float minimumButtonWidth, boolean compact) {
        // Clamped to 1 so an empty or inverted span still gives positive sizes.
        float contentWidth = Math.max(1f, right - left);
        float gap = Math.min(6f * density, contentWidth / 45f);
        float buttonHeight = 44f * density;
        if (compact) {
            // Two columns: left column top to bottom, then right column bottom to top.
            float buttonWidth = Math.max(1f, (contentWidth - gap) / 2f);
            float rowsHeight = 2f * buttonHeight;
            float top = bottom - rowsHeight - gap;
            float lowerTop = top + buttonHeight + gap;
            float rightLeft = left + buttonWidth + gap;
            FooterLayout.Box[] boxes = {
                    new FooterLayout.Box(left, top, buttonWidth, buttonHeight),
                    new FooterLayout.Box(left, lowerTop, buttonWidth, buttonHeight),
                    new FooterLayout.Box(rightLeft, lowerTop, buttonWidth, buttonHeight),
                    new FooterLayout.Box(rightLeft, top, buttonWidth, buttonHeight)};
            return new Result(boxes, buttonHeight, rowsHeight + gap);
        }
        // Four columns are used only when four minimum-width buttons and three gaps fit; otherwise
        // the layout is two rows of two. Example at density 1: width 400 gives gap 6 and four
        // buttons 95.5 wide. Width 300 gives two columns of 147, with the block top at bottom −
        // 94.
        int columns = contentWidth >= 4f * minimumButtonWidth + 3f * gap ? 4 : 2;
        int rows = (4 + columns - 1) / columns;
        float buttonsHeight = rows * buttonHeight;
        float gapsHeight = (rows - 1) * gap;
        float top = bottom - buttonsHeight - gapsHeight;
        FooterLayout.Box[] boxes = new FooterLayout.Box[4];
        int buttonIndex = 0;
        for (int row = 0; row < rows; row++) {
            // Each row's buttons share the full width.
            int columnsInRow = Math.min(columns, 4 - buttonIndex);
            float buttonWidth = (contentWidth - (columnsInRow - 1) * gap) / columnsInRow;
            for (int column = 0; column < columnsInRow; column++) {
                boxes[buttonIndex++] = new FooterLayout.Box(
                        left + column * (buttonWidth + gap),
                        top + row * (buttonHeight + gap),
                        buttonWidth,
                        buttonHeight);
            }
        }
        return new Result(boxes, buttonHeight, buttonsHeight + gapsHeight);
    }

    static final class Result {
        final FooterLayout.Box[] boxes;
        final float height;
        final float totalHeight;

        Result(FooterLayout.Box[] boxes, float height, float totalHeight) {
            this.boxes = boxes;
            this.height = height;
            this.totalHeight = totalHeight;
        }
    }
}
