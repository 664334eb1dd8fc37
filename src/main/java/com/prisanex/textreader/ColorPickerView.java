/*
 * Lets the user pick a color on a hue ring and a square saturation/brightness panel, and reports
 * it through a ResultListener when the central disc is tapped. The constructor derives a starting
 * hue and panel position from the initial color and scales all sizes to the display. Each touch on
 * the ring or panel recomputes color, the disc paint and the panel shader together, then redraws.
 * Orientation places the panel below or beside the ring; layoutForWindow rebuilds it after a
 * window change.
 */
package com.prisanex.textreader;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

class ColorPickerView extends View {
    private final ResultListener listener;
    final PickerDialog owner;
    private final Paint huePaint;
    private final Paint gradientPaint;
    private int textColor;
    private final Paint textPaint;
    private final Paint centerPaint;
    private final int[] hueColors;
    private int color;
    private final int radius;
    private final int ringWidth;
    private final int margin;
    private final RectF circleRect;
    private final float scale;
    /**
     * Hue as a fraction of a full turn, 0 to 1, mapped onto hueColors.
     */
    private float hue;
    private float value;
    private float saturation;
    private RectF gradientRect;
    private final Rect textBounds;
    /**
     * Where the current gesture began, set only on ACTION_DOWN.
     */
    private boolean inCircle;
    private boolean inGradientArea;
    private boolean pressed;
    private boolean portrait;


    ColorPickerView( PickerDialog owner, SettingsActivity activity, ResultListener listener, int initialColor ){
        super(activity);
        this.owner = owner;
        this.listener = listener;

        // create the Hue gradient paint
        hueColors = new int[7];
        hueColors[0] = 0xFFFF0000;
        hueColors[1] = 0xFFFF00FF;
        hueColors[2] = 0xFF0000FF;
        hueColors[3] = 0xFF00FFFF;
        hueColors[4] = 0xFF00FF00;
        hueColors[5] = 0xFFFFFF00;
        hueColors[6] = hueColors[0];
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(new SweepGradient(0, 0, hueColors, null));
        huePaint.setStyle(Paint.Style.STROKE);

        // create the gradient paint
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Create the text paint
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor( 0xFF000000 );

        // The order is red, blue, green, and the hue formulas below rely on it.
        int colors[] = { Color.red(initialColor), Color.blue( initialColor ), Color.green( initialColor ) };
        color = (initialColor | 0xFF000000);
        textBounds = new Rect();

        // find the minimum
        int indexMin = 0;
        if ( colors[1] < colors[indexMin] ){ indexMin = 1; }
        if ( colors[2] < colors[indexMin] ){ indexMin = 2; }

        // find the maximum
        float max = colors[0];
        if ( colors[1] > max ){ max = colors[1]; }
        if ( colors[2] > max ){ max = colors[2]; }
        // For rgb(200,100,50), max becomes 200/255, about 0.784, which is stored as saturation.
        max /= 0xff;

        // initialise variables
        saturation = max;
        value = 1.0f;
        if ( max == 0 ){
            value = 0.0f;
        } else {
            // With max already divided by 255 this is 1 - min/max: 1 - 50/200 = 0.75 in the same
            // example.
            value -= (colors[indexMin] / max) / 0xff;
        }

        // Subtracting the minimum leaves a zero, so ratio splits the hue between the other two
        // channels; the example becomes {150, 0, 50}.
        if ( colors[indexMin] > 0 ){
            int min = colors[indexMin];
            colors[0] -= min;
            colors[1] -= min;
            colors[2] -= min;
        }

        //  calculate margin and first gradient background
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int displayWidth = r.right - r.left;
        int displayHeight = r.bottom - r.top;
        portrait = (displayWidth < displayHeight);
        int maxSize = portrait ? displayHeight : displayWidth;
        float s = 1.0f;
        // 572 is the unscaled long side, 4*128 + 3*20, so smaller displays shrink to fit exactly;
        // larger ones grow with density, capped at 80% of the long side, and factors under 1.1
        // snap to 1. For 1920 px at density 3, s = 2.4 and radius = 307.
        if ( maxSize < 572 ){
            s = maxSize / 572.0f;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float current = displayMetrics.density * 572.0f * 0.8f;
            s = current / 572.0f;
            if ( current > maxSize * 0.8f ){
                s = (maxSize * 0.8f) / 572.0f;
            }
            if ( s < 1.1f ){ s = 1.0f; }
        }
        this.scale = s;
        margin = (int)(20 * scale);
        radius = (int)(128 * scale);
        ringWidth = (int)(45 * scale);

        // In coordinates centered on the ring, as onDraw translates them: a 2*radius square one
        // margin below the ring, or to its right in landscape.
        if ( portrait ){
            gradientRect = new RectF( -radius, radius + margin, radius, radius * 3 + margin );
        } else {
            gradientRect = new RectF( radius + margin, -radius, radius * 3 + margin, radius );
        }

        // For {150, 0, 50} the minimum is index 1, so hue = (2 + 150/200)/3, about 0.917. Equal
        // channels keep index 0, so grey and black start at hue 1/3.
        switch( indexMin ){
            case 0: hue = 1 + ratio(colors[1], colors[2]); break; // 1..2
            case 1: hue = 2 + ratio(colors[2], colors[0]); break; // 2..3
            default: hue = ratio(colors[0], colors[1]); break; // 0..1
        }
        hue /= 3;

        updateGradient( colorAt(hueColors, hue) );

        huePaint.setStrokeWidth(ringWidth);
        // A stroke straddles its outline, so insetting by half the ring width keeps the ring's
        // outer edge at radius.
        float halfStrokeWidth = radius - huePaint.getStrokeWidth()*0.5f;
        circleRect = new RectF( -halfStrokeWidth, -halfStrokeWidth, halfStrokeWidth, halfStrokeWidth);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStrokeWidth(5);
        centerPaint.setColor(color);
    }


    /**
     * Returns b's share of a + b, or 0 when both are zero, as for grey input.
     */
    private float ratio( float a, float b ){
        float c = a + b;
        if ( c != 0 ){
            return b / c;
        } else {
            return 0;
        }
    }


    /**
     * Each channel is (1 - value)*saturation plus the hue channel scaled by saturation*value, so
     * value 0 gives a grey of level saturation and saturation 0 gives black.
     */
    private int blendWithValue( int color, float saturation, float value ){
        float averageSaturation = (1 - value) * saturation;
        float r = averageSaturation + ((Color.red(color) * saturation * value) / 255.0f);
        float g = averageSaturation + ((Color.green(color) * saturation * value) / 255.0f);
        float b = averageSaturation + ((Color.blue(color) * saturation * value) / 255.0f);
        return Color.rgb((int)(r * 255.0f), (int)(g * 255.0f), (int)(b * 255.0f));
    }


    private int lerpColor( int a, int b, float value ){
        return Math.round((b - a) * value) + a;
    }


    /**
     * Inside 0..1, value is scaled to the six segments between seven stops and its fraction blends
     * that segment's ends; 0.5 lands exactly on colors[3], and i stays at most length - 2.
     */
    private int colorAt( int[] colors, float value ){
        int r;
        if ( value <= 0 ){
            r = colors[0];

        } else if ( value >= 1 ){
            r = colors[colors.length - 1];

        } else {
            value *= colors.length - 1;
            int i = (int)value;
            value -= i;
            int color0 = colors[i];
            int color1 = colors[i + 1];
            int red = lerpColor(Color.red(color0), Color.red(color1), value);
            int green = lerpColor(Color.green(color0), Color.green(color1), value);
            int blue = lerpColor(Color.blue(color0), Color.blue(color1), value);
            r = Color.rgb(red, green, blue);
        }
        return r;
    }


    private void updateGradient( int mainColor ){
        // Multiplying the white-to-hue horizontal shader by the white-to-black vertical one
        // darkens the panel toward its bottom.
        Shader hShader = new LinearGradient( gradientRect.left, 0, gradientRect.right, 0, 0xFFFFFFFF, mainColor, Shader.TileMode.CLAMP);
        Shader vShader = new LinearGradient( 0, gradientRect.top, 0, gradientRect.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        gradientPaint.setShader(new ComposeShader(vShader, hShader, PorterDuff.Mode.MULTIPLY));
        // Contrast uses the color field, not mainColor, so callers must set color before calling
        // this.
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue(color);
        // weighted brightness, scaled by 100
        int Y = (r * 30) + (g * 59) + (b * 11);
        // 12700 is 127 times 100; pure blue gives 2805, so its label is drawn white.
        textColor = Y <= 12700 ? 0xFFFFFFFF : 0xFF000000;
    }


    /**
     * Orientation comes from display metrics here; radius, margin and scale keep their constructor
     * values, and forceLayout makes onMeasure run again.
     */
    void layoutForWindow( SettingsActivity activity ) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        portrait = displayMetrics.widthPixels < displayMetrics.heightPixels;
        if ( portrait ){
            gradientRect = new RectF( -radius, radius + margin, radius, radius * 3 + margin );
        } else {
            gradientRect = new RectF( radius + margin, -radius, radius * 3 + margin, radius );
        }
        updateGradient( colorAt(hueColors, hue) );
        forceLayout();
    }



    @Override
    protected void onDraw( Canvas canvas ){
        canvas.translate( radius + margin, radius + margin );
        canvas.drawOval( circleRect, huePaint );
        canvas.drawRect( gradientRect, gradientPaint );
        canvas.drawCircle( 0, 0, ringWidth, centerPaint );

        textPaint.setColor( this.textColor );
        textPaint.setTextSize( 28 * scale );
        String sOk = "OK";
        textPaint.getTextBounds( sOk, 0, sOk.length(), textBounds);
        canvas.drawText( sOk, -textBounds.right * 0.5f, (textBounds.bottom - textBounds.top) * 0.5f, textPaint );

        // setAlpha alters the paint color, so the saved color is restored after drawing the halo,
        // which is fully opaque while the finger is still over the disc.
        if ( inCircle ) {
            int oldColor = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);
            if ( pressed ){
                centerPaint.setAlpha(0xFF);
            } else {
                centerPaint.setAlpha(0x80);
            }
            canvas.drawCircle( 0, 0, ringWidth + centerPaint.getStrokeWidth(), centerPaint );
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(oldColor);
        }
    }


    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
        // Specs are ignored: portrait is 2r + 2m wide and 4r + 3m tall, landscape the reverse.
        if ( portrait ){
            setMeasuredDimension( radius * 2 + margin * 2, radius * 4 + margin * 3 );
        } else {
            setMeasuredDimension( radius * 4 + margin * 3, radius * 2 + margin * 2 );
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent( MotionEvent event ){
        float cx = event.getX() - (radius + margin);
        float cy = event.getY() - (radius + margin);
        boolean inCircle = Math.sqrt( cx * cx + cy * cy ) <= ringWidth;
        boolean inGradientArea;
        if ( portrait ){
            inGradientArea = cy > (radius + margin * 0.5f);
        } else {
            inGradientArea = cx > (radius + margin * 0.5f);
        }

        switch( event.getAction() ){
            // A down outside the disc falls through to the move case, so a tap on the ring or
            // panel already changes the color.
            case MotionEvent.ACTION_DOWN:
                this.inCircle = inCircle;
                this.inGradientArea = inGradientArea;
                if ( inCircle ){
                    pressed = true;
                    invalidate();
                    break;
                }

            case MotionEvent.ACTION_MOVE:
                // A gesture begun on the disc only toggles the pressed look; it never changes the
                // color.
                if ( this.inCircle ){
                    if ( pressed != inCircle ){
                        pressed = inCircle;
                        invalidate();
                    }

                } else {
                    int mainColor;
                    if ( this.inGradientArea ){
                        float size = radius * 2;
                        if ( portrait ){
                            // The panel's top edge gives saturation 1 and its left edge value 0;
                            // clamping holds drags past the edges at the border.
                            saturation = 1.0f - ((cy - radius - margin) / size);
                            value = (radius + cx) / size;
                        } else {
                            saturation = 1.0f - ((radius + cy) / size);
                            value = (cx - radius - margin) / size;
                        }
                        if ( saturation < 0 ){ saturation = 0; }
                        if ( saturation > 1.0f ){ saturation = 1.0f; }
                        if ( value < 0 ){ value = 0; }
                        if ( value > 1.0f ){ value = 1.0f; }

                    } else {
                        // Any other touch sets hue from the angle, wrapped from -0.5..0.5 into
                        // 0..1; with y pointing down this runs the same way as the sweep shader.
                        hue = (float)Math.atan2( cy, cx ) / 6.283185f;
                        if ( hue < 0 ){ hue += 1.0f; }
                    }

                    mainColor = colorAt( hueColors, hue );
                    color = blendWithValue( mainColor, saturation, value );
                    centerPaint.setColor( color );
                    updateGradient( mainColor );
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only a gesture that began and ended on the disc reports the color.
                if ( this.inCircle ){
                    if ( inCircle ){
                        performClick();
                    }
                    this.inCircle = false;
                    invalidate();
                }

            default:
                break;
        }
        return true;
    }


    @Override
    public boolean performClick(){
        super.performClick();
        listener.onResult( color );
        return true;
    }

}
