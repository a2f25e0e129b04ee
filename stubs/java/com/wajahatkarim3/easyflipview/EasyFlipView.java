// Stand-in for EasyFlipView (no registry here serves it): a frame with a front child (the first)
// and a back child (the second); flipping swaps which one shows, without the animation.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {
    private boolean backSide = false;

    public EasyFlipView(Context context) {
        super(context);
    }

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    public void flipTheView() {
        backSide = !backSide;
        showSide();
    }

    public boolean isBackSide() {
        return backSide;
    }

    private void showSide() {
        if (getChildCount() == 2) {
            getChildAt(0).setVisibility(backSide ? View.GONE : View.VISIBLE);
            getChildAt(1).setVisibility(backSide ? View.VISIBLE : View.GONE);
        }
    }
}
