/*
 * Downloads one image in the background and then shows it in the ad ball on the UI thread.
 * doInBackground passes the URL array to loadImage, which stores the result of
 * eMMaAdBall.downloadImage in the image field. onPostExecute then calls updateView, which applies
 * that field, so the two methods share state through it.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import com.solvalio.android.eMMaAdBall;

public class AdBallImageLoader extends AsyncTask {
    final eMMaAdBall ball;
    private Drawable image;

    public AdBallImageLoader(eMMaAdBall ball) {
        this.ball = ball;
    }

    protected Object doInBackground(Object[] params) {
        return loadImage((String[])params);
    }

    protected void onPostExecute(Object result) {
        updateView((String)result);
    }

    protected String loadImage(String url[]) {
        // Only url[0] is read, so the task needs at least one URL. It returns null on purpose,
        // which means updateView always gets a null url and reads the image field instead.
        image = eMMaAdBall.downloadImage(ball, url[0]);
        return null;
    }

    /**
     * The ball view gets the image and becomes visible only if it exists. The web view is hidden
     * in every case. The close and shade views are hidden only when the close view exists.
     */
    protected void updateView(String url) {
        if(eMMaAdBall.getBallView(ball) != null) {
            eMMaAdBall.getBallView(ball).setImageDrawable(image);
            eMMaAdBall.getBallView(ball).setVisibility(View.VISIBLE);
            ball.setVisibility(View.VISIBLE);
        }
        eMMaAdBall.setWebViewVisibility(ball, View.GONE);
        if(eMMaAdBall.getCloseView(ball) != null) {
            eMMaAdBall.getCloseView(ball).setVisibility(View.GONE);
            eMMaAdBall.getShadeView(ball).setVisibility(View.GONE);
        }
    }
}
