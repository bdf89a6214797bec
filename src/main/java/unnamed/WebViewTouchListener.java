/*
 * On each press or release, marks the web view as touched and asks for focus. Returning false
 * leaves the event to the view's own handling.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.eMMaWebView;

public final class WebViewTouchListener implements View.OnTouchListener
{
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			eMMaWebView.setTouched(true);
			v.requestFocusFromTouch();
			break;
		}
		return false;
	}
}
