/*
 * Gives a text view a font loaded from the app's assets, named in XML through the CustomTextView
 * styleable; every constructor routes to init, and the code-only one passes null attributes so the
 * default font stays.
 */
package com.studio.popmusic.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.studio.popmusic.R;

public class CustomTextView extends AppCompatTextView {

  public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  public CustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public CustomTextView(Context context) {
    super(context);
    init(null);
  }

  private void init(AttributeSet attrs) {
    if (attrs != null) {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

      // first attribute of the CustomTextView styleable holds the font file name
      String customFont = typedArray.getString(0);
      if (customFont != null) {
        // A value of "a.ttf" loads "fonts/a.ttf"; when the attribute is absent, getString returns
        // null and the typeface is left unchanged.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
        setTypeface(typeface);
      }
      // recycle hands the TypedArray back to the framework, so it must follow the last read from
      // it.
      typedArray.recycle();
    }
  }
}
