package com.jalvomex.nadadering.arenaofvalor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales the drawable to its intrinsic aspect ratio on the matched axes, optionally capped by a
 * fraction of an ancestor's size.
 */
public class AspectRatioImageView
    extends ImageView {

  /** The width ratio. */
  private final double widthRatio;

  /** The height ratio. */
  private final double heightRatio;
  /**
   * This ID is used to match this view with a reference view ancestor, whose width and height,
   * multiplied by the ratios, limit the space available to this view.<br>
   * If this ID is <code>-1</code> or not found, the related dimensions of this view will be used.
   */
  private final int referenceViewId;

  /**
   * To match width.
   */
  private final boolean matchWidth;

  /**
   * To match height.
   */
  private final boolean matchHeight;

  /**
   * Instantiates a new aspect ratio image view.
   *
   * @param context the context
   * @param attrs the attributes
   */
  public AspectRatioImageView(final Context context, final AttributeSet attrs) {

    // defStyle 0 means no default style attribute is applied.
    this(context, attrs, 0);
  }

  /**
   * Instantiates a new aspect ratio image view.
   *
   * @param context the context
   * @param attrs the attributes
   * @param defStyle the default style
   */
  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {

    super(context, attrs, defStyle);

    final TypedArray array = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // aspectMatch is a flag set: bit 1 matches width, bit 2 matches height, and 3 matches both.
    matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
    matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;

    // Absent means View.NO_ID, which skips the ancestor lookup in onMeasure.
    referenceViewId =
        array.getResourceId(R.styleable.AspectRatioImageView_referenceId, View.NO_ID);

    // Both ratios default to 1.0, and the lookup runs only if at least one differs.
    widthRatio =
        array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

    heightRatio =
        array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // Must come after every read; the array is unusable once recycled.
    array.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

    // Padding is removed from the available space and added back to the result, so ratios apply to
    // content only.
    final int pWidth = getPaddingLeft() + getPaddingRight();
    final int pHeight = getPaddingTop() + getPaddingBottom();

    double horizontalScale = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
    double verticalScale = MeasureSpec.getSize(heightMeasureSpec) - pHeight;

    // The restriction never grows the space, so ratios of 1.0 are skipped as having no effect.
    if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

      // Walk up ancestors until we find the reference view with the specified ID
      ViewParent curParent = getParent();

      while (curParent instanceof View) {

        final View curView = (View) curParent;

        // Only the nearest ancestor with this ID counts; the walk stops there even without layout
        // params.
        if (curView.getId() == referenceViewId) {

          final ViewGroup.LayoutParams lpReference = curView.getLayoutParams();

          if (lpReference != null) {

            // A fixed layout size wins; MATCH_PARENT or WRAP_CONTENT fall back to the last
            // measured size. Example: width 400, ratio 0.5, padding 20 gives 180.
            final double widthRestrict =
                (lpReference.width > 0 ? lpReference.width : curView.getMeasuredWidth())
                    * widthRatio - pWidth;

            final double heightRestrict =
                (lpReference.height > 0 ? lpReference.height : curView.getMeasuredHeight())
                    * heightRatio - pHeight;

            // A non-positive restriction is ignored rather than collapsing the view.
            if (widthRestrict > 0.0 && horizontalScale > widthRestrict) {

              horizontalScale = widthRestrict;
            }

            if (heightRestrict > 0.0 && verticalScale > heightRestrict) {

              verticalScale = heightRestrict;
            }
          }
          break;
        }
        curParent = curView.getParent();
      }
    }

    final Drawable drawable = getDrawable();

    if (drawable != null) {

      if (matchWidth && matchHeight) {

        // Fill images.
        final double aspectWidth = drawable.getIntrinsicWidth();
        final double aspectHeight = drawable.getIntrinsicHeight();

        // Intrinsic sizes are -1 for drawables without one; normal measuring is used then.
        if (aspectWidth > 0.0 && aspectHeight > 0.0) {

          // abs keeps the factor non-negative when padding exceeds the spec size.
          final double multWidth = Math.abs(horizontalScale / aspectWidth);
          final double multHeight = Math.abs(verticalScale / aspectHeight);

          // The smaller factor fits both axes. Example: space 300x300, drawable 100x50 gives
          // factors 3 and 6, so 300x150 plus padding.
          final double factor = Math.min(multWidth, multHeight);

          // Adding 0.5 before the cast rounds to nearest for non-negative sizes.
          final int newWidth = (int) (aspectWidth * factor + 0.5) + pWidth;
          final int newHeight = (int) (aspectHeight * factor + 0.5) + pHeight;

          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

        } else {

          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (matchWidth) {

        // Match width.
        final double aspectWidth = drawable.getIntrinsicWidth();

        if (aspectWidth > 0.0) {

          final double aspectHeight = drawable.getIntrinsicHeight();
          // Example: width space 200, drawable 100x50 gives height 100 plus padding; the width
          // spec passes through unchanged.
          final int newHeight = (int) (0.5 + horizontalScale * aspectHeight / aspectWidth) + pHeight;

          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight,
              MeasureSpec.EXACTLY));

        } else {

          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (matchHeight) {

        // Match height.
        final double aspectHeight = drawable.getIntrinsicHeight();

        if (aspectHeight > 0.0) {

          final double aspectWidth = drawable.getIntrinsicWidth();
          // Example: height space 100, drawable 100x50 gives width 200 plus padding; the height
          // spec passes through unchanged.
          final int newWidth = (int) (0.5 + verticalScale * aspectWidth / aspectHeight) + pWidth;

          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
              heightMeasureSpec);

        } else {

          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {

        // Neither width nor height is matched.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {

      // No Drawable, can't maintain the ratio, so just perform normal
      // measurement.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
