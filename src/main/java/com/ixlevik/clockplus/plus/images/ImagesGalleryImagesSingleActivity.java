package com.ixlevik.clockplus.plus.images;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;

import java.util.ArrayList;

/**
 * Pages through the device images of a folder (LIST), starting at the tapped one (POSITION).
 */
public class ImagesGalleryImagesSingleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivity(this);
		setContentView(R.layout.activity_images_gallery_single);

		ArrayList<String> imagePaths = new ArrayList<>();
		int position = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getStringArrayList("LIST") != null) {
				imagePaths = bundle.getStringArrayList("LIST");
			}
			position = bundle.getInt("POSITION");
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ImagePagerAdapter(ImagesGalleryImagesSingleActivity.this, imagePaths));
		viewPager.setCurrentItem(position);
	}
}
