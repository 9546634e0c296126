/*
 * Nine-dot gesture pattern view. Dragging a finger selects dots in order, numbered 0 to 8 row by
 * row; when the finger lifts, the dots are joined into a digit string for OnCompleteListener and
 * input stops until clearPassword is called. In setting mode (logSetTag 2), a pattern of fewer
 * than three dots is shown in red and cleared after 500 ms. The class also stores the pattern per
 * logged-in user in persistent preferences and checks input against it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格：绘制完成后把连接的点序号（如"0124"）交给OnCompleteListener
 */
public class GestureLockView extends View {

	private List<Integer> mSelected = new ArrayList<Integer>();
	private OnCompleteListener mCompleteListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mError = false;
	/**
	 * False while a result is with the listener or a delayed clear is pending; touches are ignored
	 * until clearPassword sets it back to true.
	 */
	private boolean mChecking = true;
	/** 1:解锁 2:设置 */
	private int logSetTag = 1;
	/**
	 * -1 means no finger is down, which hides the trailing line; only mMoveX is tested.
	 */
	private float mMoveX = -1, mMoveY = -1;

	/**
	 * Kept in a field so that removeCallbacks can cancel a pending delayed clear.
	 */
	private Runnable mClearTask = new Runnable() {
		public void run() {
			clearPassword();
		}
	};

	public GestureLockView(Context context) {
		super(context);
	}

	public GestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLogSetTag(int logSetTag) {
		this.logSetTag = logSetTag;
	}

	public void setOnCompleteListener(OnCompleteListener mCompleteListener) {
		this.mCompleteListener = mCompleteListener;
	}

	private float cell() {
		// Cells are square, a third of the shorter side, and the grid is centred along the longer
		// side: in a 300 × 450 view the cell is 100, and dot 4 sits at cx 150 and cy 75 + 150 =
		// 225.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float cx(int i) {
		return (getWidth() - cell() * 3) / 2 + cell() * (i % 3 + 0.5f);
	}

	private float cy(int i) {
		return (getHeight() - cell() * 3) / 2 + cell() * (i / 3 + 0.5f);
	}

	private int pointAt(float x, float y) {
		// A dot is hit inside a square box of half-width cell/3 around its centre; touches between
		// boxes select nothing.
		float r = cell() / 3;
		for (int i = 0; i < 9; i++) {
			if (Math.abs(x - cx(i)) < r && Math.abs(y - cy(i)) < r) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mChecking) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch cancels any pending clear and starts a fresh pattern.
			removeCallbacks(mClearTask);
			mSelected.clear();
			mError = false;
		// There is no break, so ACTION_DOWN falls through and the touched dot is selected as well.
		case MotionEvent.ACTION_MOVE:
			int p = pointAt(x, y);
			// Each dot can be used at most once in a pattern.
			if (p >= 0 && !mSelected.contains(p)) {
				mSelected.add(p);
			}
			mMoveX = x;
			mMoveY = y;
			break;
		case MotionEvent.ACTION_UP:
			mMoveX = -1;
			StringBuilder sb = new StringBuilder();
			for (int i : mSelected) {
				sb.append(i);
			}
			// In setting mode a short pattern is rejected; a touch that hit no dot is cleared
			// without the red error state.
			if (logSetTag == 2 && mSelected.size() < 3) {
				// 设置时至少连接三个点
				if (mSelected.size() > 0) {
					markError();
				}
				clearPassword(500);
			} else if (mCompleteListener != null) {
				// Input stays blocked until the owner calls clearPassword, for example after
				// checking the pattern.
				mChecking = false;
				mCompleteListener.onComplete(sb.toString());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is a sixth of a cell and the line width a quarter of that radius.
		float r = cell() / 6;
		mPaint.setStrokeWidth(r / 4);
		for (int i = 0; i < 9; i++) {
			mPaint.setStyle(mSelected.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setColor(mSelected.contains(i) ? (mError ? Color.RED : Color.rgb(0x33, 0x99, 0xff)) : Color.GRAY);
			canvas.drawCircle(cx(i), cy(i), r, mPaint);
		}
		mPaint.setColor(mError ? Color.RED : Color.rgb(0x33, 0x99, 0xff));
		for (int i = 1; i < mSelected.size(); i++) {
			canvas.drawLine(cx(mSelected.get(i - 1)), cy(mSelected.get(i - 1)), cx(mSelected.get(i)), cy(mSelected.get(i)), mPaint);
		}
		// While the finger is down, a line trails from the last selected dot to the finger.
		if (mMoveX >= 0 && mSelected.size() > 0) {
			int last = mSelected.get(mSelected.size() - 1);
			canvas.drawLine(cx(last), cy(last), mMoveX, mMoveY, mPaint);
		}
	}

	/** 图案显示为错误状态 */
	public void markError() {
		mError = true;
		invalidate();
	}

	public void clearPassword() {
		mSelected.clear();
		mError = false;
		mChecking = true;
		invalidate();
	}

	public void clearPassword(long delay) {
		// Input is blocked at once and restored only when the delayed clear runs.
		mChecking = false;
		removeCallbacks(mClearTask);
		postDelayed(mClearTask, delay);
	}

	private static String lockKey(Context context) {
		// The key includes the user id, so each account keeps its own pattern; the stored value is
		// JSON holding the password and openClose 1.
		return "gestureLock" + SeuMobileUtil.getLoginUserId(context);
	}

	/** 保存手势密码并开启锁定，未登录时返回false */
	public boolean resetPassWord(String password, Context context) {
		// A user id of 0 means nobody is logged in, and nothing is saved.
		if (SeuMobileUtil.getLoginUserId(context) == 0) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("password", password);
			obj.put("openClose", 1);
			PreferenceUtil.getInstance(context).savePersistSys(lockKey(context), obj.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean verifyPassword(Context context, String password) {
		String lockJson = PreferenceUtil.getInstance(context).queryPersistSysString(lockKey(context));
		// A missing value, or one of a single character, counts as no stored pattern and fails
		// verification.
		if (lockJson == null || lockJson.length() <= 1) {
			return false;
		}
		try {
			// Only the stored digit string is compared, such as "0124", and openClose is not
			// consulted; unparseable JSON returns false.
			return password.equals(new JSONObject(lockJson).optString("password"));
		} catch (JSONException e) {
			return false;
		}
	}

	public interface OnCompleteListener {
		public void onComplete(String password);
	}
}
