// Stand-in for the ad service's view; the ad service is not rebuilt here. It takes the place
// of the "ad" view in the layouts, shows nothing and takes no room.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) {
	}
}
