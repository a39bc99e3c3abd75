/*
 * Counts ticks on a java.util.Timer thread and reports each value, through a Handler, to a
 * listener on the thread that created the instance. Counting up goes from 0 to end and counting
 * down from end to 0. Each tick changes the counter on the timer thread and posts message 0;
 * handling that message calls onTimerMeterChange and calls stop once the bound is reached. start
 * ticks once per second, while start_refresh_delay ticks every refresh_delay milliseconds and
 * pairs with the three-argument constructor, which stores end as a tick count.
 */
package com.bellatro.meets.uitls;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 这是一个异步线程工具，可用于计时功能
 * 
 * 
 */
public class TimerMeter {
	private boolean isRunning = false;
	private int change = 0;
	private float refresh_delay = -1;
	private int end = 0;
	private int end_count = 0;
	private OnTimeChangeListener onTimeChangeListener;
	private TimerTask task;
	private boolean is_add;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimerMeterChange(change);
				}
				// Counting up stops at end or past it, as ticks may run ahead of this message.
				// Counting down stops at zero or below.
				if (is_add) {
					if (change >= getEnd()) {
						stop();
					}
				} else {
					if (change <= 0) {
						stop();
					}
				}

				break;
			default:
				break;
			}
		};
	};

	/**
	 * Replaced by a new Timer on every start, because a cancelled Timer cannot schedule again;
	 * this first one is never scheduled.
	 */
	private Timer timer = new Timer();

	/**
	 * 该方法用于创建一个未设置结束时间的TimerMeter实例
	 */
	public TimerMeter() {
	};

	/**
	 * 
	 * @param is_add
	 *            是否为正向导计时
	 */
	public TimerMeter(int end, boolean is_add) {
		// end must exceed the starting count of 0, so an end of 0 or less throws.
		this.is_add = is_add;
		if (end <= change) {
			throw new IllegalArgumentException("结束时间必须大于开始时间");
		}
		setEnd(end);
	}

	/**
	 * 
	 * @param end
	 * @param is_add
	 *            是否为正向计时
	 * @param refresh_delay
	 *            计时的最小单位
	 */
	public TimerMeter(int end, boolean is_add, float refresh_delay) {
		this.is_add = is_add;
		this.refresh_delay = refresh_delay;
		// Turns end into a tick count: end 3 with refresh_delay 100 gives 1000 / 100 * 3 = 30
		// ticks, and the int cast drops any fraction.
		this.end_count = (int) (1000 / refresh_delay * end);
		if (end_count <= change) {
			throw new IllegalArgumentException("结束时间必须大于开始时间");
		}
		setEnd(end_count);
	}

	public boolean isRun() {
		return isRunning;
	}

	/**
	 * 这个方法使用于，创建TimerMeter(int end, boolean is_add, float
	 * refresh_delay)后调用
	 */
	public void start_refresh_delay() {
		// refresh_delay stays -1 unless the three-argument constructor set it, so other instances
		// throw here; a delay below 1 becomes period 0 after the int cast, which Timer.schedule
		// rejects.
		if (refresh_delay <= 0) {
			throw new IllegalArgumentException("方法调用出错");
		}
		if (!isRunning) {
			if (is_add) {
				change = 0;
				if (end <= change) {
					throw new IllegalArgumentException("结束时间必须大于开始时间");
				}
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						// Checking isRunning means a tick that fires after stop has cleared the
						// flag leaves the counter alone and posts nothing.
						if (isRunning) {
							change++;
							mHandler.sendEmptyMessage(0);
						}
					}
				};
				isRunning = true;
				// The first tick comes after one second whatever refresh_delay is; later ticks
				// come every refresh_delay ms.
				timer.schedule(task, 1000, (int) refresh_delay);
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimerMeterStart();
				}
			} else {
				change = end;
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						if (isRunning) {
							change--;
							mHandler.sendEmptyMessage(0);
						}
					}
				};
				isRunning = true;
				timer.schedule(task, 1000, (int) refresh_delay);
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimerMeterStart();
				}
			}
		}
	}

	public void start() {
		if (!isRunning) {
			if (is_add) {
				change = 0;
				if (end <= change) {
					throw new IllegalArgumentException("结束时间必须大于开始时间");
				}
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						if (isRunning) {
							change++;
							mHandler.sendEmptyMessage(0);
						}
					}
				};
				isRunning = true;
				timer.schedule(task, 1000, 1000);
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimerMeterStart();
				}
			} else {
				// With end 0, as after the no-argument constructor, the first tick takes change to
				// -1 and the handler stops right away.
				change = end;
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						if (isRunning) {
							change--;
							mHandler.sendEmptyMessage(0);
						}
					}
				};
				isRunning = true;
				timer.schedule(task, 1000, 1000);
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimerMeterStart();
				}
			}
		}
	}

	/**
	 * 暂停计时，当前为空实现
	 */
	public void pause() {

	}

	/**
	 * 恢复暂停的计时，当前为空实现
	 */
	public void resume() {

	}

	/**
	 * 该方法用于停止计时
	 */
	public void stop() {
		// Because of the guard, repeated calls do nothing, for example the handler's after a
		// manual stop, so onTimerMeterEnd fires once per run.
		if (isRunning) {
			isRunning = false;
			timer.cancel();
			timer.purge();
			timer=null;
			if (onTimeChangeListener != null) {
				onTimeChangeListener.onTimerMeterEnd();
			}
		}
	}

	/**
	 * 返回onTimeChangeListener的当前值
	 * 
	 * @return onTimeChangeListener
	 */
	public OnTimeChangeListener getOnTimeChangeListener() {
		return onTimeChangeListener;
	}

	/**
	 * 设置onTimeChangeListener
	 * 
	 * @param onTimeChangeListener
	 */
	public void setOnTimeChangeListener(
			OnTimeChangeListener onTimeChangeListener) {
		this.onTimeChangeListener = onTimeChangeListener;
	}

	/**
	 * 返回end的当前值
	 * 
	 * @return end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * 设置结束时间
	 * 
	 * @param end
	 */
	public void setEnd(int end) {
		// When counting up, a new end takes effect at the next handled tick, since the handler
		// reads getEnd; a count down reads end only at start.
		this.end = end;
	}

	/**
	 * 这是一个时间监听器，监听计时的变化
	 */
	public interface OnTimeChangeListener {
		public void onTimerMeterStart();

		public void onTimerMeterEnd();

		public void onTimerMeterChange(int time);
	}
}
