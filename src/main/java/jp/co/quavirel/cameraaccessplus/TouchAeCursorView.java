/*
 * Draws a touch cursor bitmap centred on a point and hides it five seconds after the last show
 * call that passes true. Such a call marks the cursor pending and restarts a Timer. The Timer's
 * CursorHideTask posts to hideHandler, so CursorHideCallback runs hide on the handler's thread
 * rather than on the timer thread.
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

public final class TouchAeCursorView extends View
{
	public TouchAeCursorView(Context context)
	{
		super(context);
		cursorX = -1;
		cursorY = -1;
		cursorBitmap = null;
		halfWidth = 0;
		halfHeight = 0;
		pending = false;
		hideTimer = null;
		hideTask = null;
		hideHandler = new Handler(new CursorHideCallback(this));
	}
	
	public final void hide()
	{
		show(-1, -1, false);
		if (hideTask != null)
		{
			hideTask.cancel();
		}
		if (hideTimer != null)
		{
			hideTimer.cancel();
		}
		// hide also cancels the timer and recycles the bitmap, so the next show decodes the bitmap
		// again.
		hideTimer = null;
		hideTask = null;
		if (cursorBitmap != null)
		{
			cursorBitmap.recycle();
		}
		cursorBitmap = null;
		invalidate();
	}
	
	public final void show(int x, int y, boolean flag)
	{
		cursorX = x;
		cursorY = y;
		// With flag false and nothing pending, only the coordinates are stored and nothing is
		// drawn. While the cursor is pending, calls with false move it without extending the
		// timeout.
		if (flag || pending)
		{
			pending = true;
			if (x != -1 && y != -1)
			{
				if (cursorBitmap == null)
				{
					cursorBitmap = BitmapFactory.decodeResource(getContext()
							.getResources(), R.drawable.touch_ae_cursor);
					if (cursorBitmap != null)
					{
						// Half sizes centre the bitmap: a 64×64 image touched at (200, 150) is
						// drawn from (168, 118).
						halfWidth = cursorBitmap.getWidth() / 2;
						halfHeight = cursorBitmap.getHeight() / 2;
					}
				}
			} else
			{
				if (cursorBitmap != null)
				{
					cursorBitmap.recycle();
				}
				cursorBitmap = null;
			}
			invalidate();
			if (flag)
			{
				if (hideTask != null)
				{
					hideTask.cancel();
				}
				if (hideTimer != null)
				{
					hideTimer.cancel();
				}
				hideTimer = new Timer();
				hideTask = new CursorHideTask(this);
				hideTimer.schedule(hideTask, 5000L);
			}
		}
	}
	
	protected final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		if (width != 0 && height != 0 && cursorX != -1 && cursorY != -1
				&& cursorBitmap != null)
		{
			canvas.drawBitmap(cursorBitmap, cursorX - halfWidth, cursorY
					- halfHeight, null);
		}
	}
	
	Handler hideHandler;
	private int cursorX;
	private int cursorY;
	private Bitmap cursorBitmap;
	private int halfWidth;
	private int halfHeight;
	boolean pending;
	private Timer hideTimer;
	private TimerTask hideTask;
}
