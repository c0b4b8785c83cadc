/*
 * Draws one of two bitmaps as a two-state toggle. The images come from the img_show and img_hide
 * attributes, with built-in drawables as fallbacks, and the view is sized to the show image. Each
 * completed touch flips status between SHOW and HIDE, notifies the listener and redraws. setStatus
 * changes the state from code along the same path, without a touch.
 */
package com.obratix.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obratix.android.utils.R;

@SuppressLint("ClickableViewAccessibility")
public class SwitchImg extends View {

    /**
     * status is public, so writing it directly skips the listener and the redraw. Any value other
     * than SHOW draws the hide image.
     */
    public static int SHOW = 1, HIDE = 0;
    public int status = HIDE;
    private Bitmap mBitmapShow;
    private Bitmap mBitmapHide;
    private Paint mPaint;
    private int mBitmapWidth, mBitmapHeight;
    private OnStatusChangeListener onStatusChangeListener;

    public OnStatusChangeListener getOnStatusChangeListener() {
        return onStatusChangeListener;
    }
    public void setOnStatusChangeListener(
            OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public SwitchImg(Context context) {
        this(context,null);
    }

    public SwitchImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        setClickable(true); 												// 设置可响应用户动作
        mPaint = new Paint();												// 准备好Paint，之后画图需要用
        Resources r = context.getResources();								// 获取到resources的实例
        // Indexes in the returned array follow the order of this int array, so 0 is img_show and 1
        // is img_hide.
        TypedArray array = context.obtainStyledAttributes(attrs,new int[]{R.attr.img_show, R.attr.img_hide});						// 获取自定义属性的值
        if(array != null){
            mBitmapShow = BitmapFactory.decodeResource(r,array.getResourceId(0, R.drawable.obratix_password_show));			// 获取自定义属性的值了
            mBitmapHide = BitmapFactory.decodeResource(r,array.getResourceId(1, R.drawable.obratix_password_hide));			// 同上...
            // Width and height come from the show image only, so a larger hide image is drawn
            // cropped.
            mBitmapWidth = mBitmapShow.getWidth();								// 获取bitmap宽度
            mBitmapHeight = mBitmapShow.getHeight();							// 获取bitmap高度
            array.recycle();													// 释放array
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ignores the parent's measure specs entirely. If the attribute array was null, both sizes
        // stay 0.
        setMeasuredDimension(mBitmapWidth,mBitmapHeight);					//固定控件的宽高，就是使用的图片的宽高
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(status == SHOW)		//如果已经为'选中'状态
            canvas.drawBitmap(mBitmapShow, 0, 0, mPaint);
        else
            canvas.drawBitmap(mBitmapHide, 0, 0,mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch(event.getAction()){
            // Toggles on release wherever the finger lifts, without checking that it is still
            // inside the view.
            case MotionEvent.ACTION_UP:				//鼠标点击松开时
                if(status == SHOW){
                    status = HIDE;
                }else
                    status = SHOW;
                if(onStatusChangeListener != null)
                    onStatusChangeListener.OnStatusChange(this,status);
                invalidate();
                break;
            default:
                break;

        }
        super.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of the gesture, so ACTION_UP arrives.
        // Calling super first keeps the standard click handling.
        return true;
    }
    /**
     * Notifies the listener and redraws even when the value does not change.
     */
    public void setStatus(int status){
        this.status = status;
        if(onStatusChangeListener != null)
            onStatusChangeListener.OnStatusChange(this, status);
        invalidate();
    }

    public interface OnStatusChangeListener {
        void OnStatusChange(View view,int status);
    }
}
