package unnamed;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.android.eMMaAdBall;
import com.solvalio.android.eMMaBaseSDK;

/**
 * Drags the ball by its layout margins and decides on release what the touch meant; actions 0, 1
 * and 2 are MotionEvent down, up and move.
 */
public class AdBallTouchListener implements View.OnTouchListener {
    final eMMaAdBall ball;
    final android.widget.FrameLayout.LayoutParams params;
    final String url;
    private float startRawY;
    private float startRawX;
    private int startTopMargin;
    private int startLeftMargin;
    final android.widget.FrameLayout.LayoutParams smallParams;

    public AdBallTouchListener(eMMaAdBall ball, android.widget.FrameLayout.LayoutParams params, String url, android.widget.FrameLayout.LayoutParams smallParams) {
        this.ball = ball;
        this.params = params;
        this.url = url;
        this.smallParams = smallParams;
    }

    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        switch(event.getAction()) {
            // Start margins and raw screen position are stored here; every move is measured from
            // them rather than from the last move.
            case 0: // '\0'
                startLeftMargin = params.leftMargin;
                startTopMargin = params.topMargin;
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                eMMaAdBall.a(ball).setVisibility(View.VISIBLE);
                eMMaAdBall.b(ball).setVisibility(View.VISIBLE);
                if(eMMaAdBall.c(ball))
                    eMMaAdBall.a(ball, View.INVISIBLE);
                eMMaAdBall.a(ball, false);
                result = true;
                break;

            // Release branches depend only on flags read from the ball; each calls
            // updateViewLayout with the new margins.
            case 1: // '\001'
                if(eMMaAdBall.c(ball)) {
                    if(!eMMaAdBall.d(ball)) {
                        eMMaAdBall.b(ball, false);
                        params.rightMargin = 0;
                        params.leftMargin = 0;
                        params.topMargin = eMMaAdBall.e(ball);
                        ball.updateViewLayout(eMMaAdBall.f(ball), params);
                        eMMaAdBall.a(ball, View.INVISIBLE);
                    }
                } else
                if(!eMMaAdBall.d(ball)) {
                    eMMaAdBall.b(ball, true);
                    // Left and right margins become (g-h)/2; e.g. g 1080 and h 160 give 460 on
                    // both sides.
                    params.leftMargin = params.rightMargin = (eMMaAdBall.g(ball) - eMMaAdBall.h(ball)) / 2;
                    // The current top margin is handed to the ball before being replaced by a
                    // third of i.
                    eMMaAdBall.b(ball, params.topMargin);
                    params.topMargin = eMMaAdBall.i(ball) / 3;
                    ball.updateViewLayout(eMMaAdBall.f(ball), params);
                    eMMaAdBall.a(ball, View.VISIBLE);
                    eMMaBaseSDK.onCommunicationClicked(4, url);
                } else
                if(eMMaAdBall.j(ball)) {
                    eMMaBaseSDK.closeAdBall();
                } else {
                    // Releasing past the (g-h)/2 mark flips k, and the gravity side follows it.
                    if(params.leftMargin > (eMMaAdBall.g(ball) - eMMaAdBall.h(ball)) / 2) {
                        eMMaAdBall.c(ball, !eMMaAdBall.k(ball));
                        if(eMMaAdBall.k(ball))
                            params.gravity = Gravity.LEFT | Gravity.TOP;
                        else
                            params.gravity = Gravity.RIGHT | Gravity.TOP;
                    }
                    params.rightMargin = 0;
                    params.leftMargin = 0;
                    ball.updateViewLayout(eMMaAdBall.f(ball), params);
                }
                if(!eMMaAdBall.j(ball)) {
                    eMMaAdBall.a(ball).setVisibility(View.INVISIBLE);
                    eMMaAdBall.b(ball).setVisibility(View.INVISIBLE);
                    eMMaAdBall.a(ball, false);
                }
                result = true;
                break;

            case 2: // '\002'
                float diffX = event.getRawX() - startRawX;
                float diffY = event.getRawY() - startRawY;
                // Drag starts once |dx|+|dy| exceeds 10 px; e.g. 6 and -5 give 11 and count, 5 and
                // 5 don't.
                if(Math.abs(diffX) + Math.abs(diffY) > 10F) {
                    eMMaAdBall.a(ball, true);
                    // Left and right margins stay equal; with right gravity the horizontal
                    // movement is mirrored.
                    if(eMMaAdBall.k(ball))
                        params.leftMargin = params.rightMargin = (int)diffX + startLeftMargin;
                    else
                        params.leftMargin = params.rightMargin = startLeftMargin - (int)diffX;
                    params.topMargin = (int)diffY + startTopMargin;
                    ball.updateViewLayout(eMMaAdBall.f(ball), params);
                    // Inside this zone smallParams grows to 1.3 times h, e.g. h 100 gives 130 and
                    // bottom margin 2i-15; leaving it restores h and 2i.
                    if(params.topMargin > eMMaAdBall.l(ball) - eMMaAdBall.i(ball) * 2 - eMMaAdBall.h(ball) * 2 && params.leftMargin > eMMaAdBall.g(ball) / 2 - 1.5F * eMMaAdBall.h(ball) && params.leftMargin < eMMaAdBall.g(ball) / 2 + eMMaAdBall.h(ball) / 2) {
                        eMMaAdBall.d(ball, true);
                        int size = (int)(eMMaAdBall.h(ball) * 1.3F);
                        smallParams.width = size;
                        smallParams.height = size;
                        smallParams.bottomMargin = (int)(eMMaAdBall.i(ball) * 2 - eMMaAdBall.h(ball) * 0.15F);
                        eMMaAdBall.a(ball, true, size / 2);
                        ball.updateViewLayout(eMMaAdBall.a(ball), smallParams);
                    } else
                    if(eMMaAdBall.j(ball)) {
                        eMMaAdBall.d(ball, false);
                        smallParams.width = eMMaAdBall.h(ball);
                        smallParams.height = eMMaAdBall.h(ball);
                        smallParams.bottomMargin = eMMaAdBall.i(ball) * 2;
                        eMMaAdBall.a(ball, false, eMMaAdBall.h(ball) / 2);
                        ball.updateViewLayout(eMMaAdBall.a(ball), smallParams);
                    }
                    eMMaAdBall.b(ball, false);
                }
                result = true;
                break;

        }

        return result;
    }
}
