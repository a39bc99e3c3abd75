/*
 * A FrameLayout that listens to its own touches and turns them into vertical swipe events for a
 * single OnFlingViewMotionListener. When a listener is set, each touch-down is reported as
 * Fling_CLICK at once. The GestureDetector then decides in onFling whether the finished gesture
 * was an upward or downward fling. The other gesture callbacks return false or do nothing.
 */
package com.bellatro.meets.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FlingView extends FrameLayout implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	public static final int Fling_UP = 0x00;
	public static final int Fling_DOWN = 0x01;
	public static final int Fling_CLICK = 0x02;
	/**
	 * Velocity is compared in pixels per second, as GestureDetector reports it, and only for
	 * downward flings.
	 */
	private static final int FLING_MIN_VELOCITY = 200;
	private static final int FLING_MIN_DISTANCE = 20;//支持甩动最小距离

	private float mCurPosY, mCurPosX;
	private float mPosY, mPosX;

	GestureDetector mygesture = new GestureDetector(this);

	private OnFlingViewMotionListener onFlingListener = null;

	public interface OnFlingViewMotionListener {
		public void setOnFlingScene(int scene);
		
		public void setOnMoveScene();
	}

	public void setOnFlingViewMotionListener(OnFlingViewMotionListener onFling) {
		onFlingListener = onFling;
	}

	public FlingView(Context context) {
		super(context);
		this.setOnTouchListener(this);
		// Being long-clickable makes the view's own touch handling consume the down event when
		// onTouch returns false, so the rest of the gesture still reaches this listener and the
		// detector.
		this.setLongClickable(true);
	}

	public FlingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		this.setLongClickable(true);
	}

	public FlingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		this.setLongClickable(true);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// The CLICK report fires on every down, so a swipe is reported first as CLICK and then as
		// UP or DOWN.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (onFlingListener != null)
				onFlingListener.setOnFlingScene(Fling_CLICK);
		}
		return mygesture.onTouchEvent(event);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// Distances are in pixels: a start y of 500 and an end y of 470 differ by 30, which is
		// over 20, so UP. A downward fling also needs a vertical speed above 200.
		if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE) {
			if (onFlingListener != null)
				onFlingListener.setOnFlingScene(Fling_UP); // 往上滑动
		} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE) {
			if (Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				if (onFlingListener != null)
					onFlingListener.setOnFlingScene(Fling_DOWN); // 往下
			}
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
