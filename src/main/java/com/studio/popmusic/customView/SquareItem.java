/*
 * An image view whose height always follows its width, giving a square.
 */
package com.studio.popmusic.customView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareItem extends AppCompatImageView {

  public SquareItem(Context context) {
    super(context);
  }

  public SquareItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passing the width spec as both specs makes a view measured 300px wide also 300px tall.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The width is reported as the new height too, so size-change handling sees a square.
    super.onSizeChanged(w, w, oldw, oldh);
  }
}
