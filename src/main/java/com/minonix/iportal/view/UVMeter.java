/*
 * Draws a 5 by 5 grid of rectangles as an audio level meter driven by a RecordHelper's maximum
 * amplitude. Each onDraw reads the amplitude, smooths it into mCurrentLevel with an instant rise
 * and a stepped fall, stores it in one of five slots of mLevelArray, then colors each column's
 * cells from its slot. While a recorder is set, onDraw reposts itself every 70 ms, so setRecorder
 * starts the loop and setRecorder(null) ends it after one more frame.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.minonix.iportal.R;
import com.minonix.iportal.util.RecordHelper;

import java.util.ArrayList;

public class UVMeter extends View {

    Paint           mPaint;
    Paint           mShadow;

    RecordHelper       mRecorder;

    float mCurrentAngle;
    float           mCurrentLevel  = 0;
    int cnt=0;
    ArrayList<Float> mLevelArray = new ArrayList<Float>();
    
    private int _activeColor = Color.parseColor("#300099CC");
    private int _inActiveColor = getResources().getColor(R.color.black_bg);

    static final float SURGE_STEP        = 0.35f;
    static final float DROPOFF_STEP      = 0.5f;
    static final long  ANIMATION_INTERVAL = 70;

    static final float PIVOT_Y_OFFSET    = 10.0f;
    static final float PIVOT_RADIUS      = 3.5f;
    static final float SHADOW_OFFSET     = 2.0f;
    
    static final int NUM_ROWS = 5;
    static final int NUM_COLS = 5;
    /**
     * These are static and mutable, so once onDraw zeroes them for a small view, every UVMeter
     * drawn afterwards has no gaps.
     */
    static int SPACE_ROW = 3;
    static int SPACE_COL = 2;

    public UVMeter(Context context) {
        super(context);
        init(context);
    }

    public UVMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Nothing is invalidated here; the new colors show on the next frame.
     */
    public void setColor(int active, int inActive){
    	_activeColor = active;
    	_inActiveColor = inActive;
    }

    void init(Context context) {
        mPaint = new Paint();
        mRecorder = null;
        mCurrentAngle = 0;
        
        // Prefilling gives set(cnt, ...) in onDraw a valid index, since set on an empty list
        // throws.
        for(int i = 0; i < NUM_ROWS; i++) {
        	mLevelArray.add(i, 0.0f);
        }
    }

    public void setRecorder(RecordHelper recorder) {
        mRecorder = recorder;
        invalidate();
    }
    
 
    @Override
    protected void onDraw(Canvas canvas) {//绘制录音显示灯
        super.onDraw(canvas);
        float audioLevel = 0;
        
        if (mRecorder != null) {
            // Scales the amplitude into 0 to 5, one unit per row; 16384 gives 2.5.
            audioLevel = 5 * mRecorder.getMaxAmplitude() / 32768f ;
        }
        
        // From 4.0 into silence the level falls 3.5, 3.0 and so on, reaching 0 after eight frames.
        if(audioLevel>mCurrentLevel){
        	mCurrentLevel=audioLevel;
        }else{
        	mCurrentLevel = Math.max(audioLevel, mCurrentLevel - DROPOFF_STEP);
        }
        
        // 环形缓冲：覆盖当前位置的电平值
        mLevelArray.set(cnt,mCurrentLevel);
        // cnt wraps from 4 to 0, so each column's slot is rewritten every fifth frame.
        cnt++;
        if(cnt>NUM_ROWS-1){
        	cnt=0;
        }
        
        float w=this.getWidth();
        float h=this.getHeight();
        
        // Drops the gaps when they alone would fill the height, keeping cell size positive.
        if(SPACE_ROW*(NUM_ROWS-1)>=h){
        	SPACE_ROW=0;
        }
        if(SPACE_COL*(NUM_COLS-1)>=w){
        	SPACE_COL=0;
        }
        
        // With width 100 and gap 2, each cell is (100 - 8) / 5 = 18.4 wide.
        float rectWidth=((w-SPACE_COL*(NUM_COLS-1))/NUM_COLS);
        float rectHeight=((h-SPACE_ROW*(NUM_ROWS-1))/NUM_ROWS);
        
        for(int i = 0; i < NUM_ROWS; i++) {
            for(int j = 0; j < NUM_COLS; j++) {
                int left = (int) (j*(rectWidth+ SPACE_COL));
                int top = (int) (i*(rectHeight+ SPACE_ROW));
                int right = (int) (( j + 1 )*rectWidth+ SPACE_COL*j);
                int bottom = (int) (top + rectHeight);
                Rect r = new Rect(left, top, right, bottom);
                mPaint.setStyle(Paint.Style.FILL);
                // A cell takes the active color when its column's level is at most 5 - i; level 2
                // gives that color to rows 0 to 3 and not row 4.
                if(mLevelArray.get(j)<=NUM_ROWS-i){
                	mPaint.setColor(_activeColor);
                	mPaint.setAntiAlias(true);
                }
                else{	
                	mPaint.setColor(_inActiveColor);
                	mPaint.setAntiAlias(true);
                }
                
                canvas.drawRect(r, mPaint);
                // Reset clears style and color, which the loop sets again for each cell.
                mPaint.reset();
                
            }
        }
        
        if (mRecorder != null) {//如果没有录音停止显示
            postInvalidateDelayed(ANIMATION_INTERVAL);
        }
        
    }
    
}
