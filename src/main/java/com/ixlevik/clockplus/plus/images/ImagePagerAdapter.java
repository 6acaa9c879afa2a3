package com.ixlevik.clockplus.plus.images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.PhotoPreview;

/**
 * Shows one PhotoPreview per image path.
 */
public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private Context context;

    private ArrayList<String> paths = new ArrayList<String>();

    /**
     * Constructor of pager adapter
     *
     * @param context used to create the page views
     * @param paths   paths of the images to show
     */
    public ImagePagerAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        // Keeps the caller's list itself, so removals made by the activity change the page count.
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((PhotoPreview) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoPreview photoView = new PhotoPreview(context);
        ((ViewPager) container).addView(photoView);
        // A new view is built for every call and removed again in destroyItem.
        photoView.d(paths.get(position));
        return photoView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (PhotoPreview) object;
    }


    @Override
    public int getItemPosition(Object object) {
        // Pages are recreated whenever the data changes
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }
}
