/*
 * Pages through the image addresses in the PHOTO_LIST extra, one Glide-loaded ImageView per page,
 * opening at the POSITION extra without a scroll animation. On leaving, by back or by
 * finishAfterTransition, it returns RESULT_OK with the shown page's address under ALBUM_PHOTO_URL.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.R;

import java.util.ArrayList;

/**
 * The photos of PHOTO_LIST, one a page, starting at POSITION. On leaving, the photo shown goes back
 * as ALBUM_PHOTO_URL, for the list to return to it.
 */
public class PhotoViewActivity extends AppCompatActivity {
    private ArrayList<String> mPhotoList;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        mPhotoList = getIntent().getStringArrayListExtra("PHOTO_LIST");
        // A missing extra becomes an empty list: the pager then has no pages and no result is set
        // on leaving.
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<>();
        }
        mViewPager = findViewById(R.id.vp_photo_view);
        // Each page's key object is its own view, hence the identity test in isViewFromObject.
        // Views are created per page and removed from the container when the pager drops them.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPhotoList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(PhotoViewActivity.this);
                image.setTransitionName("AlumPhotoListTransition");
                Glide.with(PhotoViewActivity.this).load(mPhotoList.get(position)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        mViewPager.setCurrentItem(getIntent().getIntExtra("POSITION", 0), false);
    }

    @Override
    public void finishAfterTransition() {
        // With no pages there is no current photo to return, so the result is skipped.
        if (!mPhotoList.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtra("ALBUM_PHOTO_URL", mPhotoList.get(mViewPager.getCurrentItem())));
        }
        super.finishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishAfterTransition, so the shown photo is returned before leaving.
        finishAfterTransition();
    }
}
