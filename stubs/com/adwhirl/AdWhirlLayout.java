// Stand-in for the AdWhirl ad SDK's banner: reaches no network and shows a plain placeholder,
// one solid shape with the word "Ad", filling the room its parent gives it.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {
	public interface AdWhirlInterface {
		public void adWhirlGeneric();
	}

	private AdWhirlInterface adWhirlInterface = null;

	public AdWhirlLayout(Activity context, String key) {
		super(context);
		setText("Ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0, 90, 160));
		setGravity(Gravity.CENTER);
		// takes the taps made on it
		setClickable(true);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		this.adWhirlInterface = adWhirlInterface;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getMeasuredWidth(), widthMeasureSpec),
				getDefaultSize(getMeasuredHeight(), heightMeasureSpec));
	}

	// the network shows a generic ad once the banner is on a window
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adWhirlInterface != null)
			adWhirlInterface.adWhirlGeneric();
	}
}
