package t;

import androidx.constraintlayout.widget.ConstraintLayout;

// ConstraintLayout params under the app's field names; they are handed
// to the real constraint fields before ConstraintLayout reads them.
public class ChartLayoutParams extends ConstraintLayout.LayoutParams {
    public int leftTarget = UNSET;          // leftToLeft
    public int topTarget = UNSET;           // topToTop
    public int startTarget = UNSET;         // leftToRight
    public int endTarget = UNSET;           // rightToLeft
    public int bottomAnchor = UNSET;        // rightToRight
    public int endAnchor = UNSET;           // bottomToBottom
    public int rightTarget = UNSET;         // topToBottom
    public int bottomTarget = UNSET;        // bottomToTop
    public int horizontalMode;              // horizontalChainStyle
    public int verticalMode;                // verticalChainStyle

    public ChartLayoutParams(int width, int height) {
        super(width, height);
    }

    private void copy() {
        leftToLeft = leftTarget;
        topToTop = topTarget;
        leftToRight = startTarget;
        rightToLeft = endTarget;
        rightToRight = bottomAnchor;
        bottomToBottom = endAnchor;
        topToBottom = rightTarget;
        bottomToTop = bottomTarget;
        horizontalChainStyle = horizontalMode;
        verticalChainStyle = verticalMode;
    }

    @Override
    public void validate() {
        copy();
        super.validate();
    }

    @Override
    public void resolveLayoutDirection(int layoutDirection) {
        copy();
        super.resolveLayoutDirection(layoutDirection);
    }
}
