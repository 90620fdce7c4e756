/*
 * Margin layout parameters extended with one gravity value, built from fixed defaults, another
 * instance, XML attributes or a generic LayoutParams. Each constructor lets the margin superclass
 * set size and margins first, then settles gravity.
 */
package app.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import app.ids.StyleableIds;

public abstract class GravityLayoutParams extends ViewGroup.MarginLayoutParams
{

  // ===========================================================
  // Public Fields
  // ===========================================================

  public int
    gravity = Gravity.NO_GRAVITY;

  // ===========================================================
  // Public Constructors
  // ===========================================================

  public
  GravityLayoutParams
  ()
  {
    super(WRAP_CONTENT, WRAP_CONTENT);
    // Defaults to start-aligned and vertically centered gravity rather than the field's NO_GRAVITY
    // initializer.
    gravity = Gravity.START | Gravity.CENTER_VERTICAL;
  }

  public
  GravityLayoutParams
  (
    final GravityLayoutParams orig
  )
  {
    super(orig);
    gravity = orig.gravity;
  }

  public
  GravityLayoutParams
  (
    final Context context,
    final AttributeSet attrs
  )
  {
    super(context, attrs);

    final TypedArray
      a = context.obtainStyledAttributes(attrs, StyleableIds.GRAVITY);
    // Index 0 is the first entry of StyleableIds.GRAVITY; an unset attribute leaves NO_GRAVITY.
    gravity = a.getInt(0, Gravity.NO_GRAVITY);
    a.recycle();
  }

  public
  GravityLayoutParams
  (
    final ViewGroup.LayoutParams source
  )
  {
    super(source);
  }

}
