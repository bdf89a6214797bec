/*
 * Drives the launcher screen. onCreate shows the loading dialog and starts the Argo session,
 * OnArgoSessionInit loads the root categories, and the callbacks fill categories or contents
 * before inflateItems builds the rows. Each request first records lastRequest, lastCategoryId and
 * lastRefresh, so Retry in the error dialog repeats exactly that call. Row clicks return through
 * onOtroClick, which either opens a subcategory or starts the screen for a content with its id,
 * url, text and title as extras.
 */
package com.cfw;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.base.BaseActivity;
import com.cfw.contentactivityfactory.ContentActivity;
import com.cfw.contentactivityfactory.ContentType;
import com.cfw.contentactivityfactory.componentes.AudioURLActivity;
import com.cfw.contentactivityfactory.componentes.VideoPlayerActivity;
import com.cfw.contentactivityfactory.componentes.WebviewActivity;
import com.cfw.listviewadapter.ContentItemOtro;
import com.cfw.utils.DownloaderInstaller;
import com.partytonight.R;
import com.torvoza.ArgoApiService;
import com.torvoza.data.Category;
import com.torvoza.data.Content;
import com.torvoza.utils.ArgoPrefUtils;
import com.torvoza.utils.ArgoPrefUtils.ArgoSessionListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.CategoriesCallback;
import unnamed.ContentTypeSwitchMap;
import unnamed.ContentsCallback;
import unnamed.DialogCancelListener;
import unnamed.DialogRetryListener;

/**
 * Launcher: opens the Argo session, lists the categories of the root and, for a category without
 * subcategories, its contents. A content row opens the screen for its type.
 */
public class MainActivity extends BaseActivity implements ArgoSessionListener, ContentItemOtro.OtroListener {

    private static final String logTag = MainActivity.class.getSimpleName();

    // What retry repeats.
    private static final int REQUEST_SESSION = 0;
    private static final int REQUEST_CATEGORIES = 1;
    private static final int REQUEST_CONTENTS = 2;

    private LinearLayout items;
    private DownloaderInstaller progressHelper;
    private List<Category> categories = new ArrayList<Category>();
    private List<Content> contents = new ArrayList<Content>();

    /**
     * Starts at REQUEST_SESSION, which is also the default case in retry, so any value other than
     * categories or contents restarts the session.
     */
    private int lastRequest = REQUEST_SESSION;
    /**
     * Null means the root level; it is kept so that retry reloads the same level.
     */
    private String lastCategoryId;
    private boolean lastRefresh;

    public static String getTag() {
        return logTag;
    }

    /**
     * These static accessors let the callbacks reach private state. The setters assign the list
     * reference itself, so inflateItems draws whatever lists were set last.
     */
    public static void setCategories(MainActivity activity, List<Category> categories) {
        activity.categories = categories;
    }

    public static List<Category> getCategories(MainActivity activity) {
        return activity.categories;
    }

    public static void setContents(MainActivity activity, List<Content> contents, boolean refresh) {
        activity.contents = contents;
    }

    public static DownloaderInstaller getProgressHelper(MainActivity activity) {
        return activity.progressHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        items = (LinearLayout) findViewById(R.id.items);
        // Created before initSession, which shows the loading dialog through it.
        progressHelper = new DownloaderInstaller(this);

        initSession();
    }

    private void initSession() {
        // Recorded before the session starts, so a failure reported later makes Retry restart the
        // session.
        lastRequest = REQUEST_SESSION;
        progressHelper.loadProgressDialog();
        ArgoPrefUtils.initArgoSession(this);
    }

    @Override
    public void OnArgoSessionInit(boolean success) {
        if (success) {
            // Null asks for the root categories.
            loadCategories(null);
        } else {
            loadErrorAlertDialog();
        }
    }

    /**
     * Lists the subcategories of categoryId (null: the root); CategoriesCallback falls through to
     * its contents when there are none.
     */
    private void loadCategories(String categoryId) {
        // Recorded before the call, so if the callback shows the error dialog, Retry requests this
        // same category again.
        lastRequest = REQUEST_CATEGORIES;
        lastCategoryId = categoryId;
        progressHelper.loadProgressDialog();
        ArgoApiService.getArgoApi().categories(ArgoPrefUtils.getArgoSessionId(this),
                ArgoPrefUtils.getArgoLang(this),
                categoryId,
                new CategoriesCallback(this, categoryId));
    }

    /**
     * Static so that code outside the class, such as CategoriesCallback, can start it. refresh
     * goes to ContentsCallback and is kept for retry.
     */
    public static void loadContents(MainActivity activity, String categoryId, boolean refresh) {
        activity.lastRequest = REQUEST_CONTENTS;
        activity.lastCategoryId = categoryId;
        activity.lastRefresh = refresh;
        activity.progressHelper.loadProgressDialog();
        ArgoApiService.getArgoApi().contents(ArgoPrefUtils.getArgoSessionId(activity),
                ArgoPrefUtils.getArgoLang(activity),
                categoryId,
                new ContentsCallback(activity, refresh));
    }

    /**
     * Repeats the recorded request. For example, if loading the contents of category X failed,
     * lastRequest is REQUEST_CONTENTS and X is requested again with the same refresh flag.
     */
    public static void retry(MainActivity activity) {
        switch (activity.lastRequest) {
            case REQUEST_CATEGORIES:
                activity.loadCategories(activity.lastCategoryId);
                break;
            case REQUEST_CONTENTS:
                loadContents(activity, activity.lastCategoryId, activity.lastRefresh);
                break;
            default:
                activity.initSession();
                break;
        }
    }

    /**
     * One row per category, then one per content.
     */
    public void inflateItems() {
        // Cleared first, so a new level replaces the old rows instead of adding to them;
        // categories are listed before contents.
        items.removeAllViews();
        for (Category category : categories) {
            items.addView(new ContentItemOtro(items, category, this).getView());
        }
        for (Content content : contents) {
            items.addView(new ContentItemOtro(items, content, this).getView());
        }
    }

    /**
     * Replaces the loading dialog with the error dialog: Retry repeats the last request.
     */
    public void loadErrorAlertDialog() {
        // DownloaderInstaller posts both show and dismiss to the same main-thread handler, so this
        // dismiss runs after any show posted earlier.
        progressHelper.dismissProgressDialog();
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_carga)
                .setPositiveButton(R.string.reintentar, new DialogRetryListener(this))
                .setNegativeButton(R.string.cancelar, new DialogCancelListener(this))
                .create()
                .show();
    }

    @Override
    public void onOtroClick(ContentItemOtro item) {
        // Each row holds exactly one of a category or a content, and the category constructor
        // reads category.title, so a null category means a content row.
        if (item.getCategory() != null) {
            loadCategories(item.getCategory().id);
        } else {
            openContent(item.getContent());
        }
    }

    private void openContent(Content content) {
        Class<?> screen;
        // ContentType.valueOf throws IllegalArgumentException for a type name that is not an enum
        // constant. CASE_BY_ORDINAL maps the ordinal to a case number: 1, 2 and 7 choose the web,
        // video and audio screens, and any other number falls back to ContentActivity.
        switch (ContentTypeSwitchMap.CASE_BY_ORDINAL[ContentType.valueOf(content.type).ordinal()]) {
            case 1:
                screen = WebviewActivity.class;
                break;
            case 2:
                screen = VideoPlayerActivity.class;
                break;
            case 7:
                screen = AudioURLActivity.class;
                break;
            default:
                screen = ContentActivity.class;
                break;
        }
        // Every target screen gets the same four extras and reads the ones it needs; for example,
        // AudioURLActivity uses content_id and title.
        Intent intent = new Intent(this, screen);
        intent.putExtra("content_id", content.id);
        intent.putExtra("content_url", content.url);
        intent.putExtra("shared_text", content.text);
        intent.putExtra("title", content.title);
        startActivity(intent);
    }
}
