/*
 * Draws its image clipped to a shape by turning the drawable into a repeating BitmapShader on
 * fillPaint and filling a circle, square or path with it; strokePaint draws any border and shadow
 * first. Attributes are read once in the constructor, and initPaints builds both paints.
 * onSizeChanged stores the size, derives centre and radius from padding, border and shadow,
 * rebuilds the path when the radius changes, and refreshes the shader, which every image setter
 * also refreshes. vertices picks the shape: 0 is a circle, 1 the plain ImageView drawing, 2 a
 * square, and anything else the eight-point outline or, when inverted, one side of it.
 */
package com.zenvetra.nixsensor.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvetra.nixsensor.R;

public class PolygonImageView extends ImageView {

  private Path polygonPath;
  private int vertices;
  private int borderColor;
  private Paint strokePaint;
  private Paint fillPaint;
  /**
   * Largest space left after padding, border and shadow, in pixels. The circle and square use it
   * as their full width, so they draw with radius / 2.
   */
  private float radius;
  private float centerY;
  private float centerX;
  private int viewHeight;
  private int viewWidth;
  private boolean border;
  private float cornerRadius;
  private int borderWidth;
  private float shadowRadius;
  private float shadowDx;
  private float shadowDy;
  private float rotationAngle;
  private String text;
  private boolean shadow;
  private boolean inverted;
  private boolean pointUp;

  public PolygonImageView(Context context) {
    this(context, null);
  }

  public PolygonImageView(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.polygonImageViewStyle);
  }

  public PolygonImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PolygonImageView,
      defStyle, 0);

    try {
      rotationAngle = a.getFloat(R.styleable.PolygonImageView_poly_rotation_angle, 0.0f);
      vertices = a.getInteger(R.styleable.PolygonImageView_poly_vertices, 5);
      cornerRadius = a.getFloat(R.styleable.PolygonImageView_poly_corner_radius, 0.0f);
      shadow = a.getBoolean(R.styleable.PolygonImageView_poly_shadow, false);
      border = a.getBoolean(R.styleable.PolygonImageView_poly_border, false);
      inverted = a.getBoolean(R.styleable.PolygonImageView_poly_inverted, false);
      pointUp = a.getBoolean(R.styleable.PolygonImageView_poly_point_up, true);
      text = a.getString(R.styleable.PolygonImageView_poly_text);
      borderColor = a.getColor(R.styleable.PolygonImageView_poly_border_color, Color.BLACK);

      // density is cast to int before the multiply, so 2.0 gives 8 px and 1.5 gives 4 px.
      borderWidth = a.getDimensionPixelOffset(R.styleable.PolygonImageView_poly_border_width,
        (int) getResources().getDisplayMetrics().density * 4);

    } finally {
      a.recycle();
    }

    initPaints();
  }

  /**
   * Returns null for no drawable and a BitmapDrawable's own bitmap. Any other drawable is drawn
   * once into a new ARGB bitmap at its intrinsic size.
   */
  private static Bitmap toBitmap(Drawable drawable) {
    if (drawable == null) {
      return null;
    } else if (drawable instanceof BitmapDrawable) {
      return ((BitmapDrawable) drawable).getBitmap();
    }

    // Drawables without intrinsic size are rendered into a 1px bitmap
    int width = drawable.getIntrinsicWidth() <= 0 ? 1 : drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  @SuppressLint("NewApi")
  private void initPaints() {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setPathEffect(new CornerPathEffect(cornerRadius));
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setPathEffect(new CornerPathEffect(cornerRadius));
    strokePaint.setColor(borderColor);

    if (border) {
      strokePaint.setStrokeWidth(borderWidth);
    }

    // Shadow layers on shapes need software rendering under hardware acceleration, so on these
    // versions the whole view is drawn in a software layer.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
      setLayerType(LAYER_TYPE_SOFTWARE, strokePaint);
    }

    if (shadow) {
      strokePaint.setShadowLayer(7.5f, 0, 0, Color.BLACK);
      // These values feed updateRadius, which reserves twice the shadow radius plus any offset so
      // the blur is not cut off.
      shadowRadius = 7.5f;
      shadowDx = 0;
      shadowDy = 0;
    }
  }

  /**
   * With a 200 by 100 view, no padding, a 4 px border and the shadow on, the reserve is 8 + 15 =
   * 23. That makes the radius min(177, 77) = 77 and the centre (100, 50). buildPath runs only when
   * this value differs from the stored radius.
   */
  private void updateRadius(int left, int top, int right, int bottom) {
    int borderSpace = (border ? borderWidth : 0) * 2;
    float width = left + right + borderSpace + shadowRadius * 2 + Math.abs(shadowDx);
    float height = top + bottom + borderSpace + shadowRadius * 2 + Math.abs(shadowDy);

    float value = Math.min(viewWidth - (width), viewHeight - (height));
    // The centre shifts by half the padding difference: left 10 and right 0 in a 200 wide view
    // give centreX 105.
    centerX = (viewWidth + left - right) / 2f;
    centerY = (viewHeight + top - bottom) / 2f;

    if (value != radius) {
      radius = value;
      buildPath();
    }
  }

  private void updateShader() {
    Bitmap image = toBitmap(getDrawable());

    // Returning on an empty size also covers construction, when ImageView can call an image setter
    // before fillPaint exists.
    if (Math.min(viewWidth, viewHeight) <= 0 || image == null) {
      return;
    }

    // REPEAT tiles the bitmap at its own size from the view origin, so an image smaller than the
    // shape repeats inside it.
    BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

    fillPaint.setShader(shader);
  }

  private void buildPath() {
    if (polygonPath == null) {
      polygonPath = new Path();
    } else {
      polygonPath.reset();
    }

    final float tenthOfWidth = viewWidth / 10.0f;
    final float tenthOfHeight = viewHeight / 10.0f;
    if(inverted){
      final float fifthOfWidth = viewWidth*2 / 10.0f;
      // In a 100 wide view this is the left part of the outline: from (0, 45% h) up to (56, 0),
      // across the top to (100, 0), straight down the right edge, then back along the bottom from
      // (80, h).
      if(pointUp) {
        polygonPath.moveTo(0, tenthOfHeight * 4.5F);
        polygonPath.lineTo(fifthOfWidth * 0.5F, tenthOfHeight * 2.3F);
        polygonPath.lineTo(fifthOfWidth * 2.8F, 0);
        //Button width
        float buttonWidth = (fifthOfWidth * 7.2F - fifthOfWidth * 2.8F)/2f;
        polygonPath.lineTo(fifthOfWidth * 2.8F + buttonWidth, 0);
        polygonPath.lineTo(fifthOfWidth * 2.8F + buttonWidth, viewHeight);
        polygonPath.lineTo(fifthOfWidth * 4.0F, viewHeight);
        polygonPath.lineTo(0, tenthOfHeight * 4.5F);
      }else{
        // In a 100 wide view this is the other side: from (100, 45% h) down to (20, h), along the
        // bottom to (0, h), up the left edge, then across to (44, 0) and down through (88, 23% h).
        polygonPath.moveTo(viewWidth, tenthOfHeight * 4.5F);
        polygonPath.lineTo(6.0F * fifthOfWidth -viewWidth, viewHeight);
        //Button width
        float buttonWidth = (fifthOfWidth * 6.0F - fifthOfWidth * 4.0F)/2f;
        polygonPath.lineTo((fifthOfWidth * 6.0F)-buttonWidth-viewWidth, viewHeight);
        polygonPath.lineTo(fifthOfWidth * 6.0F-buttonWidth-viewWidth, 0);
        polygonPath.lineTo(fifthOfWidth * 7.2F-viewWidth, 0);
        polygonPath.lineTo(fifthOfWidth * 9.4F-viewWidth, tenthOfHeight * 2.3F);

        polygonPath.lineTo(viewWidth, tenthOfHeight * 4.5F);
      }
    }else {
      polygonPath.moveTo(0, tenthOfHeight * 4.5F);
      polygonPath.lineTo(tenthOfWidth * 0.5F, tenthOfHeight * 2.3F);
      polygonPath.lineTo(tenthOfWidth * 2.8F, tenthOfHeight * 0.0F);
      polygonPath.lineTo(tenthOfWidth * 7.2F, tenthOfHeight * 0.0F);
      polygonPath.lineTo(tenthOfWidth * 9.4F, tenthOfHeight * 2.3F);
      polygonPath.lineTo(viewWidth, tenthOfHeight * 4.5F);

      polygonPath.lineTo(tenthOfWidth * 6.0F, viewHeight);
      polygonPath.lineTo(tenthOfWidth * 4.0F, viewHeight);
      polygonPath.lineTo(0, tenthOfHeight * 4.5F);
    }

    polygonPath.close();
  }

  private void applyPadding() {
    updateRadius(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
  }

  /**
   * Turning the border off sets the stroke to 0 and frees its space, so the radius is recomputed
   * before the redraw.
   */
  private void updateBorderWidth() {
    strokePaint.setStrokeWidth(border ? borderWidth : 0);

    applyPadding();

    invalidate();
  }

  public float getAngle() {
    return rotationAngle;
  }

  public int getVertices() {
    return vertices;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Without an image, or with one reporting a zero size, nothing is drawn at all, including any
    // border. A size of -1 passes this check and becomes a 1 px bitmap in toBitmap.
    if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0 || getDrawable().getIntrinsicHeight() == 0) {
      return;
    }

    switch (vertices) {
      case 0:
        // The stroke is drawn before the fill, so the fill covers the inner half of the border
        // line.
        if (shadow || border) {
          canvas.drawCircle(centerX, centerY, radius / 2, strokePaint);
        }

        canvas.drawCircle(centerX, centerY, radius / 2, fillPaint);
        break;
      case 1:
        super.onDraw(canvas);
        break;
      case 2:
        if (shadow || border) {
          canvas.drawRect(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2,
            centerY + radius / 2, strokePaint);
        }

        canvas.drawRect(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY
          + radius / 2, fillPaint);
        break;
      default:
        if (shadow || border) {
          canvas.drawPath(polygonPath, strokePaint);
        }

        canvas.drawPath(polygonPath, fillPaint);
            if(text!=null)
        canvas.drawText(text, 0, -fillPaint.ascent(), fillPaint);
        break;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    viewWidth = w;
    viewHeight = h;

    applyPadding();

    if (Math.min(viewWidth, viewHeight) != Math.min(oldw, oldh)) {
      updateShader();
    }
  }

  public void setBorder(boolean border) {
    this.border = border;
    updateBorderWidth();
  }

  public void setBorderColor(int color) {
    this.borderColor = color;
    strokePaint.setColor(borderColor);
    invalidate();
  }

  public void setBorderColorResource(int resId) {
    setBorderColor(getResources().getColor(resId));
  }

  public void setBorderWidth(int pxWidth) {
    // The new width is dropped while the border is off, so the border must be enabled first.
    if (border) {
      this.borderWidth = pxWidth;
      updateBorderWidth();
    }
  }

  public void setCornerRadius(float cornerRadius) {
    this.cornerRadius = cornerRadius;
    strokePaint.setPathEffect(new CornerPathEffect(cornerRadius));
    fillPaint.setPathEffect(new CornerPathEffect(cornerRadius));

    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    updateShader();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    updateShader();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    updateShader();
  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);
    updateShader();
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    super.setPadding(left, top, right, bottom);
    updateRadius(left, top, right, bottom);
    invalidate();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void setPaddingRelative(int start, int top, int end, int bottom) {
    super.setPaddingRelative(start, top, end, bottom);
    applyPadding();
    invalidate();
  }

  public void setRotationAngle(float angle) {
    this.rotationAngle = angle;
    buildPath();
    invalidate();
  }

  public void setVertices(int vertices) {
    this.vertices = vertices;
    buildPath();
    invalidate();
  }

}
