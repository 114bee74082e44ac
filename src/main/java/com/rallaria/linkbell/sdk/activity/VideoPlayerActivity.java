/*
 * Plays the local video whose path arrives in the intent, full screen, with a cached cover image.
 * The first play creates the image, and later plays reuse it. Lifecycle and back-press events are
 * forwarded to the player's static controls. A missing path shows an indefinite message whose
 * button closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity {
    private RelativeLayout mRootLayout;
    private MyJzvdStd myJzvdStd;
    private FileCache mFileCache;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mRootLayout = findViewById(R.id.video_player_root_layout);
        myJzvdStd = findViewById(R.id.jz_video);
        mFileCache = new FileCache(this);
        String videoPath = getIntent().getStringExtra("VIDEO_PATH");
        if(videoPath != null && videoPath.length() > 0){
            // The title is whatever follows the last slash; a path with no slash gives an empty
            // title.
            int idx = videoPath.lastIndexOf('/');
            String videoTitle = "";
            if(idx >= 0){
                videoTitle = videoPath.substring(idx + 1);
            }

            // The cache path is derived from the video path, so each video maps to one stored
            // thumbnail and it is only generated when that file is absent.
            String minipic_name = mFileCache.getCacheFilePath(videoPath);
            File minipic_file = new File(minipic_name);
            if(!minipic_file.exists()){
                Bitmap bitmap = getVideoThumbnail(videoPath, 1280, 720);
                mFileCache.saveBitmap(bitmap, videoPath, true);
            }
            // Prefixed as a file URI so Glide loads it from local storage.
            String thumnail = "file://" + minipic_name;


            Glide.with(this)
                    .load(thumnail)
                    .into(myJzvdStd.thumbImageView);

            myJzvdStd.setUp(videoPath, videoTitle);

            myJzvdStd.setScreenFullscreen();

            myJzvdStd.startVideo();

            // Closes the activity when the player's own back control is tapped.
            myJzvdStd.setmOnClicklistener(new MyJzvdStd.onClickBackListener() {
                @Override
                public void onClickBack() {
                    finish();
                }
            });
        }
        else{
            Snackbar snackbar = Snackbar.make(mRootLayout, getString(R.string.video_play_start_fail), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            snackbar.show();
        }
    }

    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        // Scales the full-screen frame to 1280x720. OPTIONS_RECYCLE_INPUT frees the intermediate
        // frame bitmap, so only the returned one may be used.
        return ThumbnailUtils.extractThumbnail(videoThumbnail, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.clearSavedProgress(this,null);
        Jzvd.goOnPlayOnPause();
    }

    @Override
    public void onBackPressed() {
        // When the player reports that it handled the back press, the activity is closed here
        // instead of through the default handling.
        if (Jzvd.backPress()) {
            finish();
            return;
        }
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every player after the activity is destroyed, so no video keeps playing without
        // a screen.
        Jzvd.releaseAllVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
