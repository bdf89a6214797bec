/*
 * Keeps a page number and a maximum page, both starting at 1 and exposed through getters. It also
 * holds a target activity that can be set later with setTarget.
 */
package unnamed;

import android.content.Context;

import com.cfw.contentactivityfactory.componentes.WebviewActivity;

public class WebviewNavigator {
    private WebviewActivity target;
    final WebviewActivity activity;
    private int page;
    private int maxPage;

    public WebviewNavigator(WebviewActivity activity, Context context) {
        this.activity = activity;
        page = 1;
        maxPage = 1;
    }

    public void setTarget(WebviewActivity webviewActivity) {
        target = webviewActivity;
    }

    public int getPage() {
        return page;
    }

    public int getMaxPage() {
        return maxPage;
    }
}
