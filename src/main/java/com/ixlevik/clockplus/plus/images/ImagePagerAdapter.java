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
public class ImagePagerAdapter extends androidx.viewpager.widget.a_2 {

    private Context context;

    private ArrayList<String> paths = new ArrayList<String>();

    /**
     * Constructor of pager adapter
     *
     * @param context used to create the page views
     * @param path    paths of the images to show
     */
    public ImagePagerAdapter(Context context, ArrayList<String> path) {
        this.context = context;
        // Keeps the caller's list itself, so removals made by the activity change the page count.
        this.paths = path;
    }

    @Override
    public int e() {
        return paths.size();
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((PhotoPreview) object);
    }

    @Override
    public Object j(ViewGroup container, int position) {
        PhotoPreview photoView = new PhotoPreview(context);
        ((ViewPager) container).addView(photoView);
        // A new view is built for every call and removed again in b.
        photoView.d(paths.get(position));
        return photoView;
    }

    @Override
    public boolean k(View view, Object object) {
        return view == (PhotoPreview) object;
    }


    @Override
    public int f(Object object) {
        // POSITION_NONE: pages are recreated whenever the data changes
        return -2;
    }

    @Override
    public CharSequence g(int position) {
        return "";
    }

    @Override
    public float h(int position) {
        return 1f;
    }
}
