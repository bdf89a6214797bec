/*
 * On click, hides and empties the shared web view container, clears eMMaWebView.campaignId and
 * destroys the web view when both exist, then always clears both references in eMMaBaseSDK.
 */
package unnamed;

import android.view.View;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaWebView;

public final class AdCloseClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		if(eMMaBaseSDK.getWebViewContainer() != null && eMMaBaseSDK.getWebView() != null)
		{
			eMMaBaseSDK.getWebViewContainer().setVisibility(View.GONE);
			eMMaBaseSDK.getWebViewContainer().removeAllViews();
			eMMaWebView.campaignId = null;
			eMMaBaseSDK.getWebView().destroy();
		}
		eMMaBaseSDK.setWebViewContainer(null);
		eMMaBaseSDK.setWebView(null);
	}
}
