/*
 * A button that swaps its background between a pressed and a released drawable resource as a touch
 * goes down and up, and reports itself to an optional ButtonCallback on every release. Callers
 * must call setDrawables before the first touch, because both resource ids start at zero.
 */
package labyrinth.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class LabyrinthButton extends Button {
	private int pressedDrawable;

	private int releasedDrawable;
	private ButtonCallback callback;

	public LabyrinthButton(final Context context) {
		super(context);
	}

	public LabyrinthButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	public LabyrinthButton(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundDrawable(getResources().getDrawable(pressedDrawable));

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			setBackgroundDrawable(getResources().getDrawable(releasedDrawable));
			if (callback != null) {
				callback.onButtonClick(this);
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundDrawable(getResources().getDrawable(releasedDrawable));
		}
		// The event still goes to Button's own handling, so the callback runs alongside normal
		// click processing, not instead of it. Any up event triggers the callback, including one
		// that ends outside the view.
		return super.onTouchEvent(event);
	}

	public void setCallback(final ButtonCallback callback) {
		this.callback = callback;
	}

	/**
	 * Takes the released id first and the pressed id second, the reverse of the field order.
	 */
	public void setDrawables(final int released, final int pressed) {
		pressedDrawable = pressed;
		releasedDrawable = released;
	}
}
