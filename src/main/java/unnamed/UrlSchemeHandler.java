package unnamed;

import java.util.List;

/**
 * Holds the app's url schemes (setUrlSchemeForWebView): links with one of them are opened by
 * intent instead of inside the SDK's web views.
 */
public class UrlSchemeHandler {

    private static UrlSchemeHandler instance;

    private List<String> schemes;

    public static synchronized UrlSchemeHandler getInstance() {
        if (instance == null) {
            instance = new UrlSchemeHandler();
        }
        return instance;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
    }

    public List<String> getSchemes() {
        return schemes;
    }
}
