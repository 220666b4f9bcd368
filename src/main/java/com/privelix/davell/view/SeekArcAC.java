/*
 * Draws a circular dial and turns finger drags on it into an integer progress between 0 and mMax.
 * The dial has 151 short radial ticks spread over 300 degrees, two white markers and a text label.
 * onMeasure sizes the dial and the touch dead zone from the view's smaller side, and onDraw reads
 * the stored sweeps to place the markers and colour the ticks between them. Touches flow through
 * onTouchEvent, updateOnTouch, getTouchDegrees and getProgressForAngle into updateProgress, which
 * stores the progress, tells the listener and triggers a redraw. A second value, set only through
 * setTemp, drives the other marker and the label and is never changed by touch.
 */
package com.privelix.davell.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.privelix.davell.R;

public class SeekArcAC extends View {
    private static final String TAG = "SeekArc";
    private static final int ZERO_VALUE=0;
    /**
     * getProgressForAngle returns this for touches outside the sweep, and updateProgress drops any
     * progress equal to it. So setProgress(-1) changes nothing, while other negative values clamp
     * to 0.
     */
    private static int INVALID_PROGRESS_VALUE = -1;
    private final int mAngleOffset=-90;
    private int mMax = 100;
    private int mProgress = 0;
    private int mProgressWidth = 4;
    private int mProgressWidth2 = 40;
    private int mArcWidth = 2;
    private Paint mArcPaint;
    private Paint mProgressPaint;
    private Paint mTempPaint;
    private Paint mTempPaint2;
    private Paint newPaint;
    private int mStartAngle = 0;
    private int mSweepAngle = 360;
    private int mRotation = 0;
    private boolean mRoundedEdges = false;
    private boolean mTouchInside = true;
    private boolean mClockwise = true;
    private boolean mEnabled = true;
    /**
     * Touches closer than this to the centre are ignored. setTouchInSide derives it from
     * mArcRadius, so it only has a meaningful value after onMeasure.
     */
    private float mTouchIgnoreRadius;
    private OnSeekArcChangeListener mOnSeekArcChangeListener;
    private int mArcRadius = 0;
    /**
     * Degrees of sweep for mProgress, computed as mProgress / mMax * mSweepAngle. onDraw truncates
     * it to an even number so it lines up with the 2-degree tick spacing.
     */
    private float mProgressSweep=0;
    /**
     * The same conversion applied to mUser_temp, the value given to setTemp. It positions the
     * thinner marker, the tick index PV and the label.
     */
    private float mProgressSweep_temp=0;
    private float mUser_temp=0;
    /**
     * mArcRect bounds the tick ring. mArcRect2 and mArcRect3 share its centre at 90% and 85% of
     * its radius and carry the two markers.
     */
    private RectF mArcRect = new RectF();
    private RectF mArcRect2 = new RectF();
    private RectF mArcRect3 = new RectF();
    private Paint textPaint;
    private int textSize=18;
    private String mTextTemp="";
    private Drawable mThumb;
    /**
     * View-space centre used to turn touch coordinates into offsets; onMeasure sets it from half
     * the width and half the height.
     */
    private int mTranslateX;
    private int mTranslateY;
    private double mTouchAngle;

    public SeekArcAC(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SeekArcAC(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.seekArcStyle);
    }

    public SeekArcAC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Loads default colours and the thumb drawable and scales the two default widths from dp to
     * pixels. It then overrides these from XML attributes when given and clamps the results before
     * building the paints.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        Log.d(TAG, "Initialising SeekArc");
        Resources res = getResources();
        float density = context.getResources().getDisplayMetrics().density;

        int mArcColor = res.getColor(R.color.progress_gray);
        int mProgressColor = res.getColor(R.color.default_blue_light);

        // Only the intrinsic size of this drawable matters here: it sets the touch dead zone in
        // setTouchInSide.
        mThumb = res.getDrawable(R.drawable.seek_arc_control_selector);

        // Multiplying by density treats the defaults 4 and 40 as dp, so at density 2 they become 8
        // and 80 pixels.
        mProgressWidth = (int) (mProgressWidth * density);
        mProgressWidth2=(int) (mProgressWidth2 * density);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc, defStyle, 0);
            Drawable arcDrawable = a.getDrawable(R.styleable.SeekArc_thumb);

            if (arcDrawable != null) {
                mThumb = arcDrawable;
            }
            int thumbHalfheight = mThumb.getIntrinsicHeight() / 2;
            int thumbHalfWidth = mThumb.getIntrinsicWidth() / 2;
            // The bounds are centred on the origin, half the intrinsic size each way. This only
            // runs when attributes are supplied.
            mThumb.setBounds(-thumbHalfWidth, -thumbHalfheight, thumbHalfWidth, thumbHalfheight);
            mMax = a.getInteger(R.styleable.SeekArc_maxProgress, mMax);
            mProgress = a.getInteger(R.styleable.SeekArc_progress, mProgress);
            mProgressWidth = (int) a.getDimension(R.styleable.SeekArc_progressWidth, mProgressWidth);
            mArcWidth = (int) a.getDimension(R.styleable.SeekArc_arcWidth, mArcWidth);
            mStartAngle = a.getInt(R.styleable.SeekArc_startAngle, mStartAngle);
            mSweepAngle = a.getInt(R.styleable.SeekArc_sweepAngle, mSweepAngle);
            mRotation = a.getInt(R.styleable.SeekArc_rotation, mRotation);
            mRoundedEdges = a.getBoolean(R.styleable.SeekArc_roundEdges, mRoundedEdges);
            mTouchInside = a.getBoolean(R.styleable.SeekArc_touchInside, mTouchInside);
            mClockwise = a.getBoolean(R.styleable.SeekArc_clockwise, mClockwise);
            mEnabled = a.getBoolean(R.styleable.SeekArc_enabled, mEnabled);

            mArcColor = a.getColor(R.styleable.SeekArc_arcColor, mArcColor);
            mProgressColor = a.getColor(R.styleable.SeekArc_progressColor, mProgressColor);
            // This size reaches only the initial paint; onMeasure later replaces it with 6% of the
            // diameter.
            textSize=16;

            a.recycle();
        }
        // Clamps progress to 0..mMax and sweep to 0..360 before converting to degrees, so progress
        // 150 with max 100 becomes 100.
        mProgress = (mProgress > mMax) ? mMax : mProgress;
        mProgress = (mProgress < 0) ? 0 : mProgress;
        mSweepAngle = (mSweepAngle > 360) ? 360 : mSweepAngle;
        mSweepAngle = (mSweepAngle < 0) ? 0 : mSweepAngle;
        // With progress 50, max 100 and sweep 300 this gives 150 degrees. mUser_temp is still 0
        // here, so the second sweep starts at 0.
        mProgressSweep = (mProgress) / (float) mMax * mSweepAngle;
        mProgressSweep_temp = (mUser_temp) / (float) mMax * mSweepAngle;
        // An out-of-range start angle is reset to 0 rather than wrapped, so 400 becomes 0, not 40.
        mStartAngle = (mStartAngle > 360) ? 0 : mStartAngle;
        mStartAngle = (mStartAngle < 0) ? 0 : mStartAngle;

        mArcPaint = new Paint();

        mArcPaint.setColor(mArcColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        // onMeasure replaces this width with one derived from the radius.
        mArcPaint.setStrokeWidth(4);

        // newPaint colours the ticks between the two markers and draws the chevrons. onDraw resets
        // its colour and width on each frame.
        newPaint = new Paint();

        newPaint.setColor(Color.RED);
        newPaint.setAntiAlias(true);
        newPaint.setStyle(Paint.Style.STROKE);
        newPaint.setStrokeWidth(4);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressWidth);

        mTempPaint = new Paint();
        mTempPaint.setColor(Color.WHITE);
        mTempPaint.setAntiAlias(true);
        mTempPaint.setStyle(Paint.Style.STROKE);
        mTempPaint.setStrokeWidth(mProgressWidth);

        mTempPaint2 = new Paint();
        mTempPaint2.setColor(Color.WHITE);
        mTempPaint2.setAntiAlias(true);
        mTempPaint2.setStyle(Paint.Style.STROKE);
        mTempPaint2.setStrokeWidth(mProgressWidth2);


        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);


        // Rounded caps also round both ends of every tick drawn with mArcPaint.
        if (mRoundedEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Draws in this order: ticks, two small chevrons below the centre, the two white markers, then
     * the label. The disabled branch draws the same ticks and chevrons without the highlight.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Mirroring the whole canvas about the dial centre flips ticks and markers left to right,
        // matching the x negation in getTouchDegrees.
        if (!mClockwise) {
            canvas.scale(-1, 1, mArcRect.centerX(), mArcRect.centerY());
        }
        if(mEnabled) {

            // Canvas angles count from 3 o'clock and run clockwise, so adding mAngleOffset makes
            // mStartAngle count from 12 o'clock.
            int canvasAngle = mStartAngle + mAngleOffset;
            // angleEnd is the canvas angle for a zero sweep, and each marker sits at angleEnd plus
            // its sweep. With start angle 0 and rotation 0 it is -90, which is 12 o'clock.
            int angleEnd=canvasAngle + mRotation;



            // Integer division of the truncated value rounds down to an even degree, so 37.5
            // becomes 36 and the markers match the 2-degree tick grid. These writes stay in the
            // fields until the sweep is next recomputed.
            mProgressSweep=(int)mProgressSweep/2*2;
            mProgressSweep_temp=((int)mProgressSweep_temp)/2*2;

            // Tick i lies at canvas angle 120 + 2i, so subtracting 120 and halving turns a
            // marker's canvas angle into a tick index. For example, angleEnd 120 with a sweep of
            // 40 gives index 20. PV follows the setTemp marker and SV the progress marker.
            int PV=(int)(angleEnd+mProgressSweep_temp-120)/2;
            int SV=(int)(angleEnd+mProgressSweep-120)/2;
            // Only PV is capped at the last tick; SV can exceed 150 or go negative.
            if(PV>150){
                PV=150;
            }


            // Prints both tick indexes and the progress to standard output on every draw.
            System.out.println("PV角度值:" + PV);
            System.out.println("SV角度值:" + SV);
            System.out.println("Progress:" + mProgress);
            newPaint.setStrokeCap(Paint.Cap.ROUND);
            // r*PI/180 is the arc length of one degree at radius r, so the tick stroke is two
            // thirds of a degree wide against a 2-degree spacing. At radius 180 that is about 2.1
            // px.
            newPaint.setStrokeWidth((float) (mArcRadius*Math.PI/180*0.667));
            // Tick i sits at 240 - 2i degrees in math orientation, with y negated for the screen.
            // So i = 0 lies lower left, 75 at the top and 150 lower right, and each tick runs
            // inward from the full radius to 80% of it.
            for(int i=0;i<=150;i++) {
                float angles = (float) (((240-i*2) * 3.1415926) / 180);
                float cos = (float) Math.cos(angles);
                float sin = (float) Math.sin(angles);
                float startX = (float) (mArcRadius * 1.0 * cos + 0.5 + mArcRect.centerX());
                float startY = (float) (-mArcRadius * 1.0 * sin - 0.5 + mArcRect.centerY());
                float endX = (float) (mArcRadius * 0.8 * cos + 0.5 + mArcRect.centerX());
                float endY = (float) (-mArcRadius * 0.8 * sin - 0.5 + mArcRect.centerY());

                // Ticks whose index lies between PV and SV inclusive, in either order, take the
                // highlight colour; all other ticks use mArcPaint.
                if(i>=Math.min(PV,SV)&&i<=Math.max(PV,SV) ) {
                    if(PV<=SV) {
                        newPaint.setColor(Color.rgb(210, 213, 215));
                    }else{
                        newPaint.setColor(Color.rgb(210, 213, 215));
                    }

                    canvas.drawLine(startX, startY, endX, endY,newPaint);
                }else{

                    canvas.drawLine(startX, startY, endX, endY, mArcPaint);
                }

            }

            // Chevron coordinates are offsets on a 95-unit radius, scaled by mArcRadius / 95. At
            // radius 190 the first point sits about 54.6 px left of and 155.3 px below the centre.
            // The left three points form a V with its vertex lowest, and the right three form an
            // inverted V.
            newPaint.setStrokeWidth((float) (mArcRadius*Math.PI/180*1));
            newPaint.setColor(Color.WHITE);
            float L0X=(float) (-27.29*mArcRadius/95+0.5+mArcRect.centerX());
            float L0Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());

            float L1X=(float) (-21.52*mArcRadius/95+0.5+mArcRect.centerX());
            float L1Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L0X, L0Y, L1X, L1Y,newPaint);

            float L2X=(float) (-15.76*mArcRadius/95+0.5+mArcRect.centerX());
            float L2Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L2X, L2Y, L1X, L1Y,newPaint);

            float L3X=(float) (15.76*mArcRadius/95+0.5+mArcRect.centerX());
            float L3Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            float L4X=(float) (21.52*mArcRadius/95+0.5+mArcRect.centerX());
            float L4Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L3X, L3Y, L4X, L4Y,newPaint);

            float L5X=(float) (27.29*mArcRadius/95+0.5+mArcRect.centerX());
            float L5Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L5X, L5Y, L4X, L4Y,newPaint);

            // Caps the setTemp marker at canvas angle 420, which is 120 + 2 * 150, the last tick.
            int cc=((int) mProgressSweep_temp+angleEnd)>420?420:(((int) mProgressSweep_temp+angleEnd));
            //增加白色的线
            mTempPaint.setStrokeWidth(mArcRadius*0.2f);
            // Draws a 2-degree arc centred on cc. On mArcRect2 (0.9 r) with a 0.2 r stroke it
            // covers 0.8 r to r, the same band as the ticks.
            canvas.drawArc(mArcRect2, cc-1, 2, false, mTempPaint);

            mTempPaint2.setStrokeWidth(mArcRadius*0.3f);
            // The progress marker sits on mArcRect3 (0.85 r) with a 0.3 r stroke, so it reaches
            // from r inward to 0.7 r, deeper than the ticks.
            canvas.drawArc(mArcRect3, angleEnd+mProgressSweep-1, 2, false, mTempPaint2);

            float angles = 0.0f;
            // Places the label 8 degrees (4 ticks) counter-clockwise from tick PV when PV is at
            // least 6 and either at 145 or beyond or not past SV. Otherwise the label goes 8
            // degrees clockwise. For PV 100, whose tick is at 40 degrees, the label lands at 48 or
            // 32 degrees.
            if(PV >=6 &&(PV>=145 ||SV>=PV)) {
                angles = (float) (((248-PV*2) * 3.1415926) / 180);
            }else{
                angles = (float) (((232-PV*2) * 3.1415926) / 180);
            }

            float cos = (float) Math.cos(angles);
            float sin = (float) Math.sin(angles);
            // The label sits at 0.9 r, the middle of the tick band.
            float textX = mArcRadius * 0.9f * cos+mArcRect2.centerX();
            float textY = -mArcRadius * 0.9f * sin+mArcRect2.centerY();
            // 设置文字的粗体
            textPaint.setFakeBoldText(true);
            // On a mirrored dial the label is mirrored back about its own point, so it reads.
            if (!mClockwise) {
                canvas.scale(-1, 1, textX, textY);
            }
            // Adding half the text size to the baseline moves the text down so it sits roughly
            // centred on the computed point.
            canvas.drawText(mTextTemp, textX, textY + textPaint.getTextSize()/2, textPaint);// 画文本
        }else{

            // When disabled, no label is drawn; it shows again once the dial is enabled. All ticks
            // use mArcPaint.
            newPaint. setColor(getResources().getColor(R.color.arc_color_ac));
            textPaint.setFakeBoldText(true);
            newPaint.setStrokeCap(Paint.Cap.ROUND);
            newPaint.setStrokeWidth((float) (mArcRadius*Math.PI/180*0.667));
            for(int i=0;i<=150;i++) {
                float angles = (float) (((240-i*2) * 3.1415926) / 180);
                float cos = (float) Math.cos(angles);
                float sin = (float) Math.sin(angles);
                float startX = (float) (mArcRadius * 1.0 * cos + 0.5 + mArcRect.centerX());
                float startY = (float) (-mArcRadius * 1.0 * sin - 0.5 + mArcRect.centerY());
                float endX = (float) (mArcRadius * 0.8 * cos + 0.5 + mArcRect.centerX());
                float endY = (float) (-mArcRadius * 0.8 * sin - 0.5 + mArcRect.centerY());

                canvas.drawLine(startX, startY, endX, endY,mArcPaint);

            }
            canvas.drawText("", 0, 0, textPaint);// 画文本

            newPaint.setStrokeWidth((float) (mArcRadius*Math.PI/180*1));
            newPaint.setColor(Color.WHITE);
            float L0X=(float) (-27.29*mArcRadius/95+0.5+mArcRect.centerX());
            float L0Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());

            float L1X=(float) (-21.52*mArcRadius/95+0.5+mArcRect.centerX());
            float L1Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L0X, L0Y, L1X, L1Y,newPaint);

            float L2X=(float) (-15.76*mArcRadius/95+0.5+mArcRect.centerX());
            float L2Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L2X, L2Y, L1X, L1Y,newPaint);

            float L3X=(float) (15.76*mArcRadius/95+0.5+mArcRect.centerX());
            float L3Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            float L4X=(float) (21.52*mArcRadius/95+0.5+mArcRect.centerX());
            float L4Y=(float) (77.63*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L3X, L3Y, L4X, L4Y,newPaint);

            float L5X=(float) (27.29*mArcRadius/95+0.5+mArcRect.centerX());
            float L5Y=(float) (83.4*mArcRadius/95-0.5+mArcRect.centerY());
            canvas.drawLine(L5X, L5Y, L4X, L4Y,newPaint);

            //增加白色的线
            mTempPaint.setStrokeWidth(mArcRadius*0.2f);
            canvas.drawArc(mArcRect2, 0, 0, false, mTempPaint);

            mTempPaint2.setStrokeWidth(mArcRadius*0.3f);
            canvas.drawArc(mArcRect3, 0, 0, false, mTempPaint2);

        }
    }



    /**
     * The diameter is 95% of the smaller side minus the left padding. A 400 by 500 view with no
     * padding gives diameter 380, radius 190, mArcRect from (10, 60) to (390, 440) and text size
     * 22.8.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        mTranslateX = (int) (width * 0.5f);
        mTranslateY = (int) (height * 0.5f);
        int paddingLeft = getPaddingLeft();
        int arcDiameter = (int) ((Math.min(width, height) - paddingLeft) * 0.95);
        mArcRadius = arcDiameter / 2;

        System.out.println("圆弧半径"+mArcRadius);
        // Resets the arc stroke to the tick width, replacing any width set by init or setArcWidth.
        mArcPaint.setStrokeWidth((float) (mArcRadius*Math.PI/180*0.667) );
        newPaint.setStrokeWidth( (float) (mArcRadius*Math.PI/180*0.667) );
        textPaint.setTextSize(0.06f * arcDiameter);
        float top = (float) (height / 2 - (arcDiameter / 2));
        float left = (float) (width / 2 - (arcDiameter / 2));
        mArcRect.set(left, top, left + arcDiameter, top + arcDiameter);
        // This must come after the radius update, because the dead zone is computed from
        // mArcRadius.
        setTouchInSide(mTouchInside);
        mArcRect2.set(mArcRect.centerX() - mArcRect.width() / 2.0f*0.9f, mArcRect.centerY() - mArcRect.height() / 2.0f*0.9f, mArcRect.centerX() + mArcRect.width() / 2.0f*0.9f, mArcRect.centerY() + mArcRect.height() / 2.0f*0.9f);
        mArcRect3.set(mArcRect.centerX() - mArcRect.width() / 2.0f*0.85f, mArcRect.centerY() - mArcRect.height() / 2.0f*0.85f, mArcRect.centerX() + mArcRect.width() / 2.0f*0.85f, mArcRect.centerY() + mArcRect.height() / 2.0f*0.85f);

        // The base class records the measured size from the same specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * While enabled, every event is consumed and the parent is asked not to intercept it, so a
     * scrolling container does not take over the drag. The request is released on up and on
     * cancel. When disabled, returning false lets the event go elsewhere.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEnabled) {
             getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The listener hears of the start before the first progress update from the same
                // touch.
                onStartTrackingTouch();
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
            	  updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                onStopTrackingTouch(event);
                setPressed(false);
			   getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                onStopTrackingTouch(event);
                setPressed(false);
		         getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            return true;
        }
        return false;
    }
    /**
     * Keeps the thumb drawable's state in step with the pressed state that updateOnTouch sets.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mThumb != null && mThumb.isStateful()) {
            int[] state = getDrawableState();
            mThumb.setState(state);
        }
        invalidate();
    }

    private void onStartTrackingTouch() {
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onStartTrackingTouch(this);
        }
    }

    /**
     * If the finger lifts inside the dead zone, the stop callback is skipped, so a listener can
     * see a start with no matching stop.
     */
    private void onStopTrackingTouch(MotionEvent event) {
        if (ignoreTouch(event.getX(), event.getY())) {
            return;
        }
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Drops points inside the dead zone. Otherwise it marks the view pressed and converts the
     * point to an angle and then to a progress, which updateProgress ignores if it is invalid.
     */
    private void updateOnTouch(MotionEvent event) {
        if (ignoreTouch(event.getX(), event.getY())) {
            return;
        }
        setPressed(true);
        mTouchAngle = getTouchDegrees(event.getX(), event.getY());
        int progress = getProgressForAngle(mTouchAngle);
        onProgressRefresh(progress, true);
    }

    /**
     * 当触摸事件小于忽略半径，则返回true
     */
    private boolean ignoreTouch(float touchX, float touchY) {
        // The distance is measured from the view centre that onMeasure stored.
        float x = touchX - mTranslateX;
        float y = touchY - mTranslateY;

        // 勾股定律, 得到点击点到圆心的距离
        float touchRadius = (float) Math.sqrt(((x * x) + (y * y)));
        return touchRadius < mTouchIgnoreRadius;
    }


    /**
     * 根据触摸的坐标计算出当前环形进度条进度的角度
     */
    private double getTouchDegrees(float xPos, float yPos) {
        // atan2 works on screen y, which grows downward, so adding 90 degrees puts 0 at 12 o'clock
        // with angles growing clockwise. A touch straight right of the centre gives 90, and one
        // straight below gives 180, before the rotation and start angle are subtracted.
        float x = xPos - mTranslateX;
        float y = yPos - mTranslateY;
        //1. 中心点为原点，为触摸点做坐标轴变换
        x = mClockwise ? x : -x;
        //2. 求角度值
        double angle = Math.toDegrees(Math.atan2(y, x) + (Math.PI / 2) - Math.toRadians(mRotation));
        //3. 根据角度在哪个象限进行调整
        angle = (angle < 0) ? (angle + 360) : angle;
        //4. 根据环形进度条的起始角度调整：（touch点的角度值 - 环形进度条起始角度值）
        angle -= mStartAngle;
        // The result is negative when the touch lies before the start angle, because only one 360
        // is added above; getProgressForAngle rejects such angles.
        return angle;
    }

    /**
     * 根据角度值计算对应的Progress
     */
    private int getProgressForAngle(double angle) {
        // 1. 根据当前转动的角度/环形进度条最大可以转的角度 * 总进度数
        int progress = (int) Math.round(valuePerDegree() * angle);
        // 2. 对progress进行矫正
        //小于零肯定是非法的，所以赋值无效的进度值
        progress = (progress < 0) ? INVALID_PROGRESS_VALUE : progress;
        //大于总进度数，肯定 进度超过最大值了，所以赋值无效的进度值
        progress = (progress > mMax) ? INVALID_PROGRESS_VALUE : progress;
        //End 此时progress可能是有效的，也可能是无效的 INVALID_PROGRESS_VALUE
        return progress;
    }

    /**
     * 返回转动一个角度对应的进度数
     */
    private float valuePerDegree() {
        //如果总的环形进度条可以转动360°, 返回 mMax/360
        return (float) mMax / mSweepAngle;
    }

    /**
     * 进度更新后调用，回调监听，刷新UI等操作
     */
    private void onProgressRefresh(int progress, boolean fromUser) {
        // 刷新进度
        updateProgress(progress, fromUser);
    }

    /**
     * 更新进度
     */
    private void updateProgress(int progress, boolean fromUser) {
        // 无效的进度值直接忽略
        if (progress == INVALID_PROGRESS_VALUE) {
            // An invalid value arrives when the touch angle maps below 0 or above mMax. With max
            // 100 and sweep 300, an angle of 310 rounds to 103 and is dropped, leaving the
            // progress unchanged.
            return;
        }
        // 1. 大于总进度，肯定赋值最大进度
        progress = (progress > mMax) ? mMax : progress;
        // 2. 小于0，肯定赋值最小进度 0
        progress = (progress < 0) ? 0 : progress;
        // 3. 更新进度
        mProgress = progress;
        // 4. 回调监听
        if (mOnSeekArcChangeListener != null) {
            // The listener is told the new progress before mProgressSweep and the display change.
            // fromUser is true for touches and false for setProgress.
            mOnSeekArcChangeListener
                    .onProgressChanged(this, progress, fromUser);
        }

        // 5. 更新当前环形进度条转动的角度: 当前进度转动的角度 =  progress / valuePerDegree()
        mProgressSweep = (float) progress / mMax * mSweepAngle;
        updateThumbPosition();
        // 6. 重绘
        invalidate();
    }

    /**
     * Recomputes both marker sweeps from the current sweep angle and redraws, so a new start angle,
     * sweep or rotation shows at once.
     */
    private void updateThumbPosition() {
        mProgressSweep = (float) mProgress / mMax * mSweepAngle;
        mProgressSweep_temp = mUser_temp / (float) mMax * mSweepAngle;
        invalidate();
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null removes it.
     */
    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        mOnSeekArcChangeListener = l;
    }

    /**
     * Goes through the same clamping as touch input but reports fromUser as false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressWidth() {
        return mProgressWidth;
    }

    public void setProgressWidth(int mProgressWidth) {
        this.mProgressWidth = mProgressWidth;
        mProgressPaint.setStrokeWidth(mProgressWidth);
    }

    public int getArcWidth() {
        return mArcWidth;
    }

    /**
     * The new width lasts only until the next onMeasure, which resets the arc stroke from the
     * radius.
     */
    public void setArcWidth(int mArcWidth) {
        this.mArcWidth = mArcWidth;
        mArcPaint.setStrokeWidth(mArcWidth);
    }

    public int getArcRotation() {
        return mRotation;
    }

    /**
     * Rotation shifts angleEnd in onDraw and is also subtracted from touch angles, so drawing and
     * touch stay aligned.
     */
    public void setArcRotation(int mRotation) {
        this.mRotation = mRotation;
        updateThumbPosition();
    }

    public int getStartAngle() {
        return mStartAngle;
    }

    /**
     * Unlike the attribute path in init, this does not clamp the value.
     */
    public void setStartAngle(int mStartAngle) {
        this.mStartAngle = mStartAngle;
        updateThumbPosition();
    }

    public int getSweepAngle() {
        return mSweepAngle;
    }

    /**
     * Not clamped to 0..360 here. The sweep also scales touch angles to progress through
     * valuePerDegree.
     */
    public void setSweepAngle(int mSweepAngle) {
        this.mSweepAngle = mSweepAngle;
        updateThumbPosition();
    }
    /**
     * Takes effect on the next draw, since no invalidate is issued here.
     */
    public void setRoundedEdges(boolean isEnabled) {

        mRoundedEdges = isEnabled;
		if (mRoundedEdges) {
			mArcPaint.setStrokeCap(Paint.Cap.ROUND);
			mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		} else {

			mArcPaint.setStrokeCap(Paint.Cap.SQUARE);
			mProgressPaint.setStrokeCap(Paint.Cap.SQUARE);
		}

	}
    /**
     * With touch inside on, the dead zone is half the radius; otherwise it extends to the radius
     * minus half the thumb's smaller side. For radius 190 and a 40 by 40 thumb that leaves a ring
     * beyond 170. Before onMeasure the radius is 0, so no touch is ignored.
     */
    public void setTouchInSide(boolean isEnabled) {
        int thumbHalfHeight = mThumb.getIntrinsicHeight() / 2;
        int thumbHalfWidth = mThumb.getIntrinsicWidth() / 2;
        mTouchInside = isEnabled;
        if (mTouchInside) {
            mTouchIgnoreRadius = mArcRadius / 2.0f;
        } else {
            mTouchIgnoreRadius = mArcRadius - Math.min(thumbHalfWidth, thumbHalfHeight);
        }
    }

    /**
     * No redraw is requested; the mirroring appears on the next draw.
     */
    public void setClockwise(boolean isClockwise) {
        mClockwise = isClockwise;
    }

    public boolean isClockwise() {
        return mClockwise;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Disabling also makes onTouchEvent return false, and onDraw switches to drawing every tick in
     * the arc colour without a label.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        invalidate();
    }

    public int getProgressColor() {
        return mProgressPaint.getColor();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public int getArcColor() {
        return mArcPaint.getColor();
    }

    public void setArcColor(int color) {
        mArcPaint.setColor(color);
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    /**
     * The stored sweeps are not recomputed here. They follow the new maximum at the next
     * setProgress, accepted touch or angle setter, while setTemp refreshes only its own marker.
     */
    public void setMax(int mMax) {
        this.mMax = mMax;
    }

    /**
     * temp is in progress units: with max 100 and sweep 300, a value of 25 becomes 75 degrees. It
     * is not clamped, but onDraw caps its marker and PV at the last tick. The text is drawn only
     * while enabled.
     */
    public void setTemp(float temp,String text){
        mUser_temp=temp;
        mTextTemp=text;
        mProgressSweep_temp = (mUser_temp) / (float) mMax * mSweepAngle;
        invalidate();
    }


    /**
     * onStartTrackingTouch fires on touch down. onProgressChanged fires on down and move points
     * outside the dead zone that map inside the sweep, and also from setProgress.
     * onStopTrackingTouch fires on up or cancel unless the finger lifts inside the dead zone.
     */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArcAC seekArc, int progress, boolean fromUser);
        void onStartTrackingTouch(SeekArcAC seekArc);
        void onStopTrackingTouch(SeekArcAC seekArc);
    }
}
