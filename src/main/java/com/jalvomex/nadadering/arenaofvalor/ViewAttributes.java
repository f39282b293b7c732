package com.jalvomex.nadadering.arenaofvalor;

/**
 * The custom view attributes declared in res/values/attrs.xml.
 */
final class ViewAttributes {

  private ViewAttributes() {
  }

  static final class Styleable {

    /** Indices: 0 aspectMatch, 1 heightRatio, 2 referenceId, 3 widthRatio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
