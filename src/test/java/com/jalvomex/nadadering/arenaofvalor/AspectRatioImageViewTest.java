/*
 * Checks how AspectRatioImageView measures a 100x50 drawable. Each test builds the view from
 * attributes that name the axes to match and, optionally, a height ratio. It then measures the
 * view with given width and height specs and compares the result as a "WxH" string. The first test
 * matches width, height or both. The second puts the view under a reference layout whose id the
 * referenceId attribute names, so the ratio limits the space.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * Built but not created; it only supplies the context the views are made with.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).get();

  /** A view showing a 100x50 drawable. */
  private AspectRatioImageView view(String match, String heightRatio) {
    // Only the second test gives an ancestor this id; the first test's views have no parent at
    // all.
    AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMatch, match)
        .addAttribute(R.attr.referenceId, "@android:id/content");
    if (heightRatio != null) {
      attrs.addAttribute(R.attr.heightRatio, heightRatio);
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    // Intrinsic size 100x50 is a 2:1 shape, so every expected size here is twice as wide as it is
    // high.
    drawable.setIntrinsicWidth(100);
    drawable.setIntrinsicHeight(50);
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void scalesTheDrawableOnTheMatchedAxes() {
    // With an exact width of 200 and width matched, the drawable scales by 2 to 200x100, inside
    // the 400 height limit.
    assertEquals("200x100", measure(view("width", null),
        makeMeasureSpec(200, EXACTLY), makeMeasureSpec(400, AT_MOST)));
    assertEquals("200x100", measure(view("height", null),
        makeMeasureSpec(400, AT_MOST), makeMeasureSpec(100, EXACTLY)));
    // With both axes matched in at most 300x300, width is the tighter limit: 300 wide, so 150
    // high.
    assertEquals("300x150", measure(view("width|height", null),
        makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
  }

  @Test
  public void capsTheSpaceByAFractionOfTheReferenceAncestor() {
    FrameLayout reference = new FrameLayout(activity);
    reference.setId(android.R.id.content);
    reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    // The middle layout keeps the reference from being the view's direct parent.
    FrameLayout middle = new FrameLayout(activity);
    reference.addView(middle);
    AspectRatioImageView view = view("width|height", "0.25");
    middle.addView(view);

    // A quarter of the reference's 400 leaves 100 in height, so the 100x50 drawable doubles.
    assertEquals("200x100", measure(view,
        makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
  }
}
