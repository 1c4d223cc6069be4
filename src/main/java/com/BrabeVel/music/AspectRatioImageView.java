/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio, using flags and
 * ratios read once from layout attributes in the constructor. onMeasure starts from the offered
 * size minus padding, may cap it at a fraction of a chosen ancestor's size, then scales the
 * drawable's intrinsic size to fit and hands EXACTLY specs to the base ImageView. When no flag is
 * set, or the drawable is missing or has no positive size, the incoming specs pass through
 * unchanged.
 */
package com.BrabeVel.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int relativeViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // Index 0 is a bit set: value 1 fits to width, value 2 fits to height, and 3 sets both; the
    // default 0 sets neither.
    matchWidth = ((typedArray.getInt(0, 0) & 1) == 1);

    matchHeight = ((typedArray.getInt(0, 0) & 2) == 2);

    // -1 means no ancestor cap.
    relativeViewId = typedArray.getResourceId(2, -1);

    widthRatio = typedArray.getFloat(3, 1f);

    heightRatio = typedArray.getFloat(1, 1f);

    // Every value is read into a field before the pooled TypedArray is recycled.
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double height = MeasureSpec.getSize(heightMeasureSpec)
        - vPadding;

    // With both ratios at 1 the ancestor is ignored, even if an id is set.
    if (relativeViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      // walk up the ancestors to find the view whose size limits this one
      ViewParent parent = getParent();
      // The walk stops at the first parent that is not a View, so if no ancestor has the id,
      // nothing is capped.
      while (parent instanceof View) {
        View v = (View) parent;
        if (v.getId() == relativeViewId) {
          ViewGroup.LayoutParams p = v.getLayoutParams();
          if (p != null) {
            // A fixed positive layout size wins over the measured size, which may be left over
            // from an earlier pass; for example, a layout width of 400 with ratio 0.5 and padding
            // 20 gives a cap of 180.
            double w = (p.width > 0 ? p.width : v.getMeasuredWidth())
                * widthRatio - hPadding;
            double h = (p.height > 0 ? p.height : v.getMeasuredHeight())
                * heightRatio - vPadding;

            // The cap can only shrink the size, and a non-positive cap is ignored.
            if (w > 0 && width > w) {
              width = w;
            }
            if (h > 0 && height > h) {
              height = h;
            }
          }

          // Only the nearest ancestor with the id is used.
          break;
        }
        parent = v.getParent();
      }
    }

    Drawable d = this.getDrawable();
    if (d != null) {
      if (matchWidth && matchHeight) {
        double dwidth = d.getIntrinsicWidth();
        double dheight = d.getIntrinsicHeight();

        if (dwidth > 0 && dheight > 0) {
          double wfactor = Math.abs(width / dwidth);
          double hfactor = Math.abs(height / dheight);
          // The smaller factor makes both sides fit; for example, 300x300 available with a 200x100
          // drawable gives factors 1.5 and 3, so the result is 300x150 plus padding.
          double factor = Math.min(wfactor, hfactor);

          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (dwidth * factor
                  + 0.5) + hPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (dheight * factor
                  + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        if (matchWidth) {
          double dwidth = d.getIntrinsicWidth();
          if (dwidth > 0) {
            double dheight = d.getIntrinsicHeight();
            // The width spec is kept and only the height follows the ratio; a width of 300 with a
            // 200x100 drawable gives a height of 150.
            double h = (width * dheight / dwidth);

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                (int) (h + 0.5) + vPadding, MeasureSpec.EXACTLY));
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        } else if (matchHeight) {
          double dheight = d.getIntrinsicHeight();

          if (dheight > 0) {

            double dwidth = d.getIntrinsicWidth();
            // This mirrors the width case, keeping the height spec and deriving the width.
            double w = (height * dwidth / dheight);

            super.onMeasure(MeasureSpec.makeMeasureSpec(
                (int) (w + 0.5) + hPadding, MeasureSpec.EXACTLY),
                heightMeasureSpec);

          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
