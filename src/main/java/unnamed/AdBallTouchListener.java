/*
 * Dragging is done by mutating the shared params margins and reapplying them with
 * updateViewLayout. The ball's open, dragged, left and over-close-zone flags live in eMMaAdBall
 * and are read and written through its static accessors. ACTION_DOWN must come first: it captures
 * the start margins and touch point that ACTION_MOVE offsets from. ACTION_UP then reads the flags
 * that MOVE left behind.
 */
package unnamed;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.android.eMMaAdBall;
import com.solvalio.android.eMMaBaseSDK;

/**
 * Drags the ball by its layout margins and decides on release what the touch meant.
 */
public class AdBallTouchListener implements View.OnTouchListener {
    final eMMaAdBall ball;
    /**
     * These are the ball view's layout params, edited in place on every move. While the ball sits
     * on the right, leftMargin holds its distance from the right edge.
     */
    final FrameLayout.LayoutParams params;
    final String campaignId;
    /**
     * The four start values are captured on ACTION_DOWN, and each move is applied as an offset
     * from them rather than from the previous move.
     */
    private float startRawY;
    private float startRawX;
    private int startTopMargin;
    private int startLeftMargin;
    /**
     * These are the close view's layout params. They are resized only when the ball enters or
     * leaves the close zone.
     */
    final FrameLayout.LayoutParams smallParams;

    public AdBallTouchListener(eMMaAdBall ball, FrameLayout.LayoutParams params, String campaignId, FrameLayout.LayoutParams smallParams) {
        this.ball = ball;
        this.params = params;
        this.campaignId = campaignId;
        this.smallParams = smallParams;
    }

    /**
     * DOWN, UP and MOVE return true so the gesture is consumed. Any other action returns false and
     * changes nothing.
     */
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startLeftMargin = params.leftMargin;
                startTopMargin = params.topMargin;
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                eMMaAdBall.getCloseView(ball).setVisibility(View.VISIBLE);
                eMMaAdBall.getShadeView(ball).setVisibility(View.VISIBLE);
                if(eMMaAdBall.isOpen(ball))
                    eMMaAdBall.setWebViewVisibility(ball, View.INVISIBLE);
                eMMaAdBall.setDragged(ball, false);
                result = true;
                break;

            case MotionEvent.ACTION_UP:
                // MOVE clears the open flag whenever it sets dragged, so a dragged ball reaches UP
                // through the not-open branches.
                if(eMMaAdBall.isOpen(ball)) {
                    if(!eMMaAdBall.isDragged(ball)) {
                        // A tap on an open ball closes it by zeroing the side margins and
                        // restoring the top margin saved when it opened.
                        eMMaAdBall.setOpen(ball, false);
                        params.rightMargin = 0;
                        params.leftMargin = 0;
                        params.topMargin = eMMaAdBall.getSavedTopMargin(ball);
                        ball.updateViewLayout(eMMaAdBall.getBallView(ball), params);
                        eMMaAdBall.setWebViewVisibility(ball, View.INVISIBLE);
                    }
                } else
                if(!eMMaAdBall.isDragged(ball)) {
                    eMMaAdBall.setOpen(ball, true);
                    // Left and right margins become (screen width - ball size)/2; e.g. 1080 and 160
                    // give 460 on both sides.
                    params.leftMargin = params.rightMargin = (eMMaAdBall.getScreenWidth(ball) - eMMaAdBall.getBallSize(ball)) / 2;
                    // The current top margin is handed to the ball before being replaced by a
                    // third of the margin unit.
                    eMMaAdBall.setSavedTopMargin(ball, params.topMargin);
                    params.topMargin = eMMaAdBall.getMarginUnit(ball) / 3;
                    ball.updateViewLayout(eMMaAdBall.getBallView(ball), params);
                    eMMaAdBall.setWebViewVisibility(ball, View.VISIBLE);
                    // The click is reported together with this listener's campaignId.
                    eMMaBaseSDK.onCommunicationClicked(4, campaignId);
                } else
                if(eMMaAdBall.isOverCloseZone(ball)) {
                    // Here the ball was dragged and released inside the close zone.
                    eMMaBaseSDK.closeAdBall();
                } else {
                    // Releasing past the (screen width - ball size)/2 mark flips the side, and the
                    // gravity follows it.
                    if(params.leftMargin > (eMMaAdBall.getScreenWidth(ball) - eMMaAdBall.getBallSize(ball)) / 2) {
                        // With width 1080 and ball 160 the mark is 460, so releasing at margin 500
                        // moves the ball to the other side.
                        eMMaAdBall.setLeft(ball, !eMMaAdBall.isLeft(ball));
                        if(eMMaAdBall.isLeft(ball))
                            params.gravity = Gravity.LEFT | Gravity.TOP;
                        else
                            params.gravity = Gravity.RIGHT | Gravity.TOP;
                    }
                    // Zeroing both margins snaps the ball flush against the edge that the gravity
                    // names.
                    params.rightMargin = 0;
                    params.leftMargin = 0;
                    ball.updateViewLayout(eMMaAdBall.getBallView(ball), params);
                }
                // While the ball is over the close zone, the close and shade views stay up and the
                // dragged flag is left set.
                if(!eMMaAdBall.isOverCloseZone(ball)) {
                    eMMaAdBall.getCloseView(ball).setVisibility(View.INVISIBLE);
                    eMMaAdBall.getShadeView(ball).setVisibility(View.INVISIBLE);
                    eMMaAdBall.setDragged(ball, false);
                }
                result = true;
                break;

            case MotionEvent.ACTION_MOVE:
                float diffX = event.getRawX() - startRawX;
                float diffY = event.getRawY() - startRawY;
                // The threshold is the sum of absolute offsets in raw pixels. For example, 6 right
                // and 5 down gives 11, which counts as a drag, while smaller moves keep the touch
                // a tap.
                if(Math.abs(diffX) + Math.abs(diffY) > 10F) {
                    eMMaAdBall.setDragged(ball, true);
                    if(eMMaAdBall.isLeft(ball))
                        params.leftMargin = params.rightMargin = (int)diffX + startLeftMargin;
                    else
                        params.leftMargin = params.rightMargin = startLeftMargin - (int)diffX;
                    params.topMargin = (int)diffY + startTopMargin;
                    ball.updateViewLayout(eMMaAdBall.getBallView(ball), params);
                    // Inside this zone smallParams grows to 1.3 times the ball size, e.g. 100 gives
                    // 130 and bottom margin 2 units - 15; leaving it restores the size and 2 units.
                    if(params.topMargin > eMMaAdBall.getScreenHeight(ball) - eMMaAdBall.getMarginUnit(ball) * 2 - eMMaAdBall.getBallSize(ball) * 2 && params.leftMargin > eMMaAdBall.getScreenWidth(ball) / 2 - 1.5F * eMMaAdBall.getBallSize(ball) && params.leftMargin < eMMaAdBall.getScreenWidth(ball) / 2 + eMMaAdBall.getBallSize(ball) / 2) {
                        eMMaAdBall.setOverCloseZone(ball, true);
                        int size = (int)(eMMaAdBall.getBallSize(ball) * 1.3F);
                        smallParams.width = size;
                        smallParams.height = size;
                        smallParams.bottomMargin = (int)(eMMaAdBall.getMarginUnit(ball) * 2 - eMMaAdBall.getBallSize(ball) * 0.15F);
                        // Half the enlarged size is passed along, e.g. 65 for size 130.
                        eMMaAdBall.setCloseActive(ball, true, size / 2);
                        ball.updateViewLayout(eMMaAdBall.getCloseView(ball), smallParams);
                    } else
                    if(eMMaAdBall.isOverCloseZone(ball)) {
                        eMMaAdBall.setOverCloseZone(ball, false);
                        smallParams.width = eMMaAdBall.getBallSize(ball);
                        smallParams.height = eMMaAdBall.getBallSize(ball);
                        smallParams.bottomMargin = eMMaAdBall.getMarginUnit(ball) * 2;
                        eMMaAdBall.setCloseActive(ball, false, eMMaAdBall.getBallSize(ball) / 2);
                        ball.updateViewLayout(eMMaAdBall.getCloseView(ball), smallParams);
                    }
                    // Any move past the threshold clears the open flag.
                    eMMaAdBall.setOpen(ball, false);
                }
                result = true;
                break;

        }

        return result;
    }
}
