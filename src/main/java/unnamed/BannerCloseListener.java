/*
 * Hides the PromoBanner's overlay container on a close-button click; a null container makes the
 * click do nothing.
 */
package unnamed;

import android.view.View;

class BannerCloseListener implements View.OnClickListener
{
	private final PromoBanner banner;
	
	BannerCloseListener(PromoBanner banner)
	{
		this.banner = banner;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(this.banner.container != null) 
		{
			this.banner.container.setVisibility(View.GONE);
		}
	}
	
}
