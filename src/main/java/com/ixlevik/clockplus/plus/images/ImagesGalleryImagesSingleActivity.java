/*
 * Inflates a pager over the path list from the intent and jumps to the tapped page.
 */
package com.ixlevik.clockplus.plus.images;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;

/**
 * Pages through the device images of a folder (LIST), starting at the tapped one (POSITION).
 */
public class ImagesGalleryImagesSingleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language is applied before setContentView so the layout inflates with the chosen
		// locale's strings.
		AppUtils.setupActivity(this);
		setContentView(R.layout.activity_images_gallery_single);

		Bundle bundle = getIntent().getExtras();
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ImagePagerAdapter(ImagesGalleryImagesSingleActivity.this, bundle.getStringArrayList("LIST")));
		// Set after the adapter, since with no pages the pager has no item to move to.
		viewPager.setCurrentItem(bundle.getInt("POSITION"));
	}
}
