/*
 * Shows an eight-slide image tutorial in a ViewPager backed by SliderAdapter. It also has a
 * register button that opens the server's registration URL in a browser. Closing the screen by any
 * path goes through the overridden finish. That method stores firstTime as false and then closes
 * with a custom slide-out animation. The adapter creates one full-size ImageView per page and
 * removes that same view when the pager destroys the page.
 */
package com.jaltaren.dordatix;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.layout_tutorial_screen)
public class TutorialScreen extends DordaTixActivity {

	@ViewById(R.id.viewPager)
	ViewPager viewPager;

	@AfterViews
	protected void init() {
		viewPager.setAdapter(new SliderAdapter());
	}

	@Override
	public void on(String event, CustomJSONArray message) {
	}
	@Override
	public void finish() {
		// Written inside finish, so both the accept button and back navigation mark the tutorial
		// as seen.
		socketHandler(this).prefs().firstTime().put(false);
		socketHandler(this).prefs().edit().apply();

		super.finish();
		// Called right after finish to replace the default exit transition.
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_bottom);
	}

	@Click(R.id.bt_accept)
	protected void aceptar(){
		finish();
	}

	@Click(R.id.bt_register)
	protected void registrar(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(socketHandler(this).servidor.getRegisterUrl()));
		startActivity(browserIntent);
	}

	private class SliderAdapter extends PagerAdapter {

		/**
		 * The page count comes from this array, so adding a drawable here adds a page.
		 */
		private final int[] slides = new int[] { R.drawable.slide1 , R.drawable.slide2 , R.drawable.slide3, R.drawable.slide4, R.drawable.slide5, R.drawable.slide6, R.drawable.slide7 , R.drawable.slide8};

		@Override
		public int getCount() {
			return slides.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView v = new ImageView(TutorialScreen.this);
			Drawable d = getResources().getDrawable(slides[position]);
			v.setTag(d);
			v.setImageDrawable(d);
			container.addView(v);

			// getLayoutParams is non-null here only because addView has already given the child
			// default params; moving this above addView would return null.
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			v.setLayoutParams(params);

			// The view id is set to the page index.
			v.setId(position);

			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view and the key object are
			// compared by identity.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes only the first child matching the page's object; if none matches, nothing is
			// removed.
			for (int i = 0; i < container.getChildCount(); i++) {

				View v = container.getChildAt(i);
				if (isViewFromObject(v, object)) {
					container.removeView(v);
					break;
				}

			}

		}

	}

}
