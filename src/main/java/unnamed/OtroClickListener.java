/*
 * Forwards a view click to the item's listener, passing the ContentItemOtro itself rather than the
 * clicked view.
 */
package unnamed;

import android.view.View;

import com.cfw.listviewadapter.ContentItemOtro;

public class OtroClickListener implements View.OnClickListener {

    final ContentItemOtro item;

    public OtroClickListener(ContentItemOtro item) {
        this.item = item;
    }

    public void onClick(View view) {
        ContentItemOtro.getListener(item).onOtroClick(item);
    }
}
