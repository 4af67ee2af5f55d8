package com.brasatix.device.ui;

import app.util.UiUtil;

/**
 * Padding, margin and spacing sizes the screens use, in pixels for the current density.
 * The values are set from dp by update(), which NativeActivity calls after UiUtil.setDensity.
 */
public final class Dimens {

    public static int ICON_PADDING;
    public static int MEDIUM_PADDING;
    public static int PADDING;
    public static int PADDING_BLOCK;
    public static int PADDING_INNER;
    public static int PADDING_OUTER;
    public static int PADDING_VERTICAL;
    public static int SMALL_PADDING;
    public static int TOP_MARGIN;
    public static int allAroundPad;
    public static int bottomMargin;
    public static int buttonMargin;
    public static int buttonPadding;
    public static int closeButtonGap;
    public static int closeIconMargin;
    public static int detailTopPadding;
    public static int dividerPadding;
    public static int edgePadding;
    public static int endPadding;
    public static int finalPad;
    public static int gap;
    public static int h;
    public static int halfPad;
    public static int headerBottomPadding;
    public static int headerPaddingBottom;
    public static int iconInset;
    public static int iconPadding;
    public static int iconPaddingRight;
    public static int iconSidePadding;
    public static int iconTopPadding;
    public static int initialPad;
    public static int innerPadding;
    public static int inset;
    public static int j;
    public static int l;
    public static int largePadding;
    public static int leftPadding;
    public static int margin;
    public static int padding;
    public static int paddingImage;
    public static int paddingLarge;
    public static int paddingLeft;
    public static int paddingMedium;
    public static int paddingSmall;
    public static int paddingTop;
    public static int paddingVertical;
    public static int rowPadding;
    public static int rowTopPadding;
    public static int sidePadding;
    public static int slideOutTopPadding;
    public static int smallPadding;
    public static int smallSpacing;
    public static int spacing;
    public static int strokeWidth;
    public static int textPadding;
    public static int textSide;
    public static int textSidePadding;
    public static int textTop;
    public static int titlePadding;
    public static int titleSidePadding;
    public static int titleTopPadding;
    public static int topMargin;
    public static int topPadding;
    public static int verticalPadding;

    static {
        update();
    }

    private Dimens() {
    }

    /** Recomputes every size from its dp value with the density UiUtil holds now. */
    public static void update() {
        ICON_PADDING = UiUtil.scaleIntToPixels(8);
        MEDIUM_PADDING = UiUtil.scaleIntToPixels(7);
        PADDING = UiUtil.scaleIntToPixels(10);
        PADDING_BLOCK = UiUtil.scaleIntToPixels(10);
        PADDING_INNER = UiUtil.scaleIntToPixels(5);
        PADDING_OUTER = UiUtil.scaleIntToPixels(10);
        PADDING_VERTICAL = UiUtil.scaleIntToPixels(5);
        SMALL_PADDING = UiUtil.scaleIntToPixels(3);
        TOP_MARGIN = UiUtil.scaleIntToPixels(10);
        allAroundPad = UiUtil.scaleIntToPixels(5);
        bottomMargin = UiUtil.scaleIntToPixels(10);
        buttonMargin = UiUtil.scaleIntToPixels(5);
        buttonPadding = UiUtil.scaleIntToPixels(10);
        closeButtonGap = UiUtil.scaleIntToPixels(10);
        closeIconMargin = UiUtil.scaleIntToPixels(10);
        detailTopPadding = UiUtil.scaleIntToPixels(5);
        dividerPadding = UiUtil.scaleIntToPixels(5);
        edgePadding = UiUtil.scaleIntToPixels(10);
        endPadding = UiUtil.scaleIntToPixels(10);
        finalPad = UiUtil.scaleIntToPixels(10);
        gap = UiUtil.scaleIntToPixels(5);
        h = UiUtil.scaleIntToPixels(10);
        halfPad = UiUtil.scaleIntToPixels(5);
        headerBottomPadding = UiUtil.scaleIntToPixels(5);
        headerPaddingBottom = UiUtil.scaleIntToPixels(5);
        iconInset = UiUtil.scaleIntToPixels(5);
        iconPadding = UiUtil.scaleIntToPixels(8);
        iconPaddingRight = UiUtil.scaleIntToPixels(8);
        iconSidePadding = UiUtil.scaleIntToPixels(8);
        iconTopPadding = UiUtil.scaleIntToPixels(5);
        initialPad = UiUtil.scaleIntToPixels(10);
        innerPadding = UiUtil.scaleIntToPixels(5);
        inset = UiUtil.scaleIntToPixels(5);
        j = UiUtil.scaleIntToPixels(15);
        l = UiUtil.scaleIntToPixels(20);
        largePadding = UiUtil.scaleIntToPixels(15);
        leftPadding = UiUtil.scaleIntToPixels(10);
        margin = UiUtil.scaleIntToPixels(10);
        padding = UiUtil.scaleIntToPixels(10);
        paddingImage = UiUtil.scaleIntToPixels(5);
        paddingLarge = UiUtil.scaleIntToPixels(15);
        paddingLeft = UiUtil.scaleIntToPixels(10);
        paddingMedium = UiUtil.scaleIntToPixels(7);
        paddingSmall = UiUtil.scaleIntToPixels(3);
        paddingTop = UiUtil.scaleIntToPixels(5);
        paddingVertical = UiUtil.scaleIntToPixels(5);
        rowPadding = UiUtil.scaleIntToPixels(5);
        rowTopPadding = UiUtil.scaleIntToPixels(8);
        sidePadding = UiUtil.scaleIntToPixels(10);
        slideOutTopPadding = UiUtil.scaleIntToPixels(10);
        smallPadding = UiUtil.scaleIntToPixels(3);
        smallSpacing = UiUtil.scaleIntToPixels(2);
        spacing = UiUtil.scaleIntToPixels(5);
        strokeWidth = UiUtil.scaleIntToPixels(3);
        textPadding = UiUtil.scaleIntToPixels(5);
        textSide = UiUtil.scaleIntToPixels(10);
        textSidePadding = UiUtil.scaleIntToPixels(10);
        textTop = UiUtil.scaleIntToPixels(5);
        titlePadding = UiUtil.scaleIntToPixels(10);
        titleSidePadding = UiUtil.scaleIntToPixels(10);
        titleTopPadding = UiUtil.scaleIntToPixels(8);
        topMargin = UiUtil.scaleIntToPixels(10);
        topPadding = UiUtil.scaleIntToPixels(5);
        verticalPadding = UiUtil.scaleIntToPixels(5);
    }
}
