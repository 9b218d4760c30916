/*
 * View that draws an arrow bitmap for the current pan direction near the left or right edge,
 * centered vertically. setPanDirection loads a bitmap for directions 1 to 4 and clears it for any
 * other value. With animation, it arms a 500 ms timer whose task posts to the view's handler, and
 * that handler's callback calls setPanDirection(-1, false) to hide the cursor.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public final class PanCursorView extends View {

	Bitmap bitmap = null;
	int offset = 0;
	Timer timer;
	TimerTask hideTask = null;

	Handler handler = new Handler(new PanCursorHideCallback(this));

	int direction = -1;

	public PanCursorView(Context context) {
		super(context);
		// offset is the gap in pixels between the arrow and the side edge, used by onDraw.
		offset = context.getResources().getDimensionPixelSize(R.dimen.pan_cursour_offset);
	}

	final void setPanDirection(int newDirection, boolean animation) {
		direction = newDirection;
		// The previous bitmap is recycled before being replaced, so at most one decoded bitmap is
		// held.
		if(bitmap != null) {
			bitmap.recycle();
		}
		switch(direction) {
		default:
			bitmap = null;
			break;
		case 2:
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pan_left1_icon);
			break;
		case 3:
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pan_right1_icon);
			break;
		case 1:
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pan_left2_icon);
			break;
		case 4:
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pan_right2_icon);
			break;
		}
		if(bitmap != null && animation) {	//500ms後にカーソルを非表示にする
			// A pending hide is cancelled before rearming, so repeated calls push the hide back to
			// 500 ms after the last call.
			if(timer != null) {
				hideTask.cancel();
				timer.cancel();
			}
			hideTask = new PanCursorHideTask(this);
			timer = new Timer();
			timer.schedule(hideTask, 500L);
		} else {
			if(timer != null) {
				hideTask.cancel();
				timer.cancel();
			}
			hideTask = null;
			timer = null;
		}
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap != null) {
			int x = 0;
			int y = (getHeight() - bitmap.getHeight()) / 2;
			switch(direction) {
			case 2:
			case 1:
				x = offset;
				break;
			case 3:
			case 4:
				x = getWidth() - offset - bitmap.getWidth();
				break;
			default:
				return;
			}
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
}
