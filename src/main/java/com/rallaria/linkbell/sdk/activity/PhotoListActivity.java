/*
 * Shows the app's saved snapshots (.jpg) and recordings (.mp4) in a four-column grid, newest
 * first, with a full-width header row before each day, and lets the user open, multi-select, share
 * or delete them. getPhotoList scans both directories, parses dates from the file names and
 * refills mPhotoList. The adapter, the span lookup and the item decoration all read that list by
 * position. A long press enters edit mode, where selectStatus tracks selection and the operation
 * bar acts on selected rows. Opening a photo uses a shared-element transition, which
 * onActivityReenter and the exit callback map back to the photo the viewer last showed.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.PhotoListRecylerAdapter;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoListActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private RecyclerView mRecylerView;
    private TextView mNoPhotoPrompt;
    private PhotoListRecylerAdapter mImageAdapter;
    private LinearLayout mLayoutShare;
    private ImageButton mBtnShare;
    private LinearLayout mLayoutDelte;
    private ImageButton mBtnDelete;
    private LinearLayout mLayoutSelectAll;
    private ImageButton mBtnSelectAll;
    private LinearLayout mLayoutOperationBar;
    private MenuItem mCancelSelectMenuItem;

    /**
     * Rows in grid order: a null photoUri marks a day header, and every other row is a file.
     * selectStatus is 0 outside edit mode; while editing, 1 means unselected and 2 means selected.
     */
    private List<PhotoItemInfo> mPhotoList = new ArrayList<>();
    /**
     * True while the selection UI is shown; taps then toggle selection instead of opening media.
     */
    private boolean isInEditMode = false;
    /**
     * Mirrors the select-all button; any single toggle clears it, because the selection may no
     * longer cover every row.
     */
    private boolean isSelectAllChecked = false;
    /**
     * Extras returned by the viewer, held from onActivityReenter until the exit callback maps the
     * shared element, then cleared so later exits keep the default mapping.
     */
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        mToolbar = findViewById(R.id.toolbar);
        mRecylerView = findViewById(R.id.recycler);
        mNoPhotoPrompt = findViewById(R.id.tv_photo_list_no_photo_prompt);
        mNoPhotoPrompt.setText(getString(R.string.empty_no_photo) + "/" + getString(R.string.media_videos));
        mLayoutShare = findViewById(R.id.layout_photo_list_share);
        mBtnShare = findViewById(R.id.btn_photo_list_share);
        mLayoutDelte = findViewById(R.id.layout_photo_list_delete);
        mBtnDelete = findViewById(R.id.btn_photo_list_delete);
        mLayoutSelectAll = findViewById(R.id.layout_photo_list_select_all);
        mBtnSelectAll = findViewById(R.id.btn_photo_list_select_all);
        mLayoutOperationBar = findViewById(R.id.layout_photo_list_operation_bar);

        mLayoutShare.setOnClickListener(mOnClickListener);
        mBtnShare.setOnClickListener(mOnClickListener);
        mLayoutDelte.setOnClickListener(mOnClickListener);
        mBtnDelete.setOnClickListener(mOnClickListener);
        mLayoutSelectAll.setOnClickListener(mOnClickListener);
        mBtnSelectAll.setOnClickListener(mOnClickListener);

        mToolbar.setTitle(R.string.drawer_menu_name_media);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before the adapter and span lookup are built, since both index mPhotoList by
        // position.
        getPhotoList();

        mImageAdapter = new PhotoListRecylerAdapter(this, mPhotoList);
        // Four columns. Header rows take the full span count so each day starts a new row: a
        // header spans 4, a thumbnail spans 1.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mPhotoList.get(position).photoUri == null) {
                    return gridLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });

        mRecylerView.setLayoutManager(gridLayoutManager);
        // Five pixels of spacing around thumbnails; SpaceItemDecoration works out which cell needs
        // a right margin.
        mRecylerView.addItemDecoration(new SpaceItemDecoration(5));
        mRecylerView.setAdapter(mImageAdapter);
        ((SimpleItemAnimator) mRecylerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mImageAdapter.setOnItemClickListener(mOnItemClickListener);

        mImageAdapter.setOnPlayButtonClickListener(new PhotoListRecylerAdapter.OnPlayButtonClickListener() {
            @Override
            public void onPlayButtonClick(int position, String photoUrl) {
                if (isInEditMode) {
                    // Only 1 and 2 swap; a row still at 0 is left unchanged.
                    if (mPhotoList.get(position).selectStatus == 1) {
                        mPhotoList.get(position).selectStatus = 2;
                    } else if (mPhotoList.get(position).selectStatus == 2) {
                        mPhotoList.get(position).selectStatus = 1;
                    }

                    // A hand-made change means the rows may no longer all be selected, so
                    // select-all is turned off.
                    isSelectAllChecked = false;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                    mImageAdapter.notifyItemChanged(position);
                } else {
                    Intent intent = new Intent(PhotoListActivity.this, VideoPlayerActivity.class);
                    String videoPath = photoUrl.replace("file://", "");
                    intent.putExtra("VIDEO_PATH", videoPath);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onPlayButtonLongClick(int position) {
                // A long press only enters edit mode; while already editing it does nothing.
                if (!isInEditMode) {
                    isInEditMode = true;
                    PhotoListRecylerAdapter.isInEditMode = isInEditMode;
                    for (PhotoItemInfo photoItemInfo : mPhotoList) {
                        photoItemInfo.selectStatus = 1;
                    }

                    //将当前长按的view变成选中的
                    mPhotoList.get(position).selectStatus = 2;
                    // Every row's status changed, so the whole list is rebound rather than one
                    // item.
                    mImageAdapter.notifyDataSetChanged();
                    mLayoutOperationBar.setVisibility(View.VISIBLE);

                    if (mCancelSelectMenuItem != null){
                        mCancelSelectMenuItem.setVisible(true);
                    }
                }
            }
        });

        if (mPhotoList.size() == 0) {
            //no photo prompt
            mNoPhotoPrompt.setVisibility(View.VISIBLE);
        } else {
            mNoPhotoPrompt.setVisibility(View.GONE);
        }

        //指定特定的view在结束时进行transition动画
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mBundle != null) {
                    int i = 0;
                    String hdPhotoUri = mBundle.getString("ALBUM_PHOTO_URL");
                    if (hdPhotoUri != null) {
                        for (PhotoItemInfo info : mPhotoList) {
                            if (info.photoUri != null) {
                                if (info.photoUri.equals(hdPhotoUri)) {
                                    break;
                                }
                            }
                            i++;
                        }
                    }

                    // Replaces whatever the framework matched by name with the row the viewer
                    // ended on.
                    sharedElements.clear();
                    sharedElements.put("AlumPhotoListTransition", mRecylerView.getLayoutManager()
                            .findViewByPosition(i).findViewById(R.id.image));
                    mBundle = null;
                }
            }
        });

    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        mBundle = data.getExtras();
        int index = 0;

        if (mBundle != null) {
            String hdPhotoUri = mBundle.getString("ALBUM_PHOTO_URL");
            if (hdPhotoUri != null) {
                for (PhotoItemInfo info : mPhotoList) {
                    if (info.photoUri != null) {
                        if (info.photoUri.equals(hdPhotoUri)) {
                            break;
                        }
                    }
                    index++;
                }
            }
        }

        // Scrolling brings the target row into the layout; without it, findViewByPosition in the
        // exit callback would have no view for an off-screen row.
        mRecylerView.scrollToPosition(index);
        // Holds the return transition until the target row is laid out, then releases it on the
        // list's next pre-draw, which follows that layout even when the row was off screen, so
        // the shared image has its final bounds.
        ActivityCompat.postponeEnterTransition(this);
        mRecylerView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener is removed first so the transition is released once, not on
                        // every frame.
                        mRecylerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        ActivityCompat.startPostponedEnterTransition(PhotoListActivity.this);
                        return true;
                    }
                });
    }

    /**
     * Both the operation-bar buttons and their surrounding layouts use this listener, so a tap on
     * either reaches the same branch.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_photo_list_share || v.getId() == R.id.layout_photo_list_share) {

                // Only selected rows that have a file are shared. Each path becomes a content URI
                // from the app's FileProvider under the authority packageName + ".provider", which
                // the receiving app reads through the read-permission flag set below.
                ArrayList<Uri> imageUris = new ArrayList<>();

                for (PhotoItemInfo info : mPhotoList) {
                    if (info.selectStatus == 2) {
                        if (info.photoUri != null) {
                            String realPath = info.photoUri.replace("file://", "");
                            imageUris.add(FileProvider.getUriForFile(PhotoListActivity.this,
                                    getPackageName() + ".provider", new File(realPath)));
                        }
                    }
                }
                // With nothing selected the tap does nothing, and edit mode stays on.
                if (imageUris.size() > 0) {

                    boolean multiple = imageUris.size() > 1;
                    Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

                    if (multiple) {
                        intent.setType("image/*");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    } else {
                        if (imageUris.get(0).getPath().endsWith(".jpg")) {
                            intent.setType("image/jpeg");
                        } else if (imageUris.get(0).getPath().endsWith(".mp4")) {
                            intent.setType("video/mp4");
                        } else {
                            intent.setType("*/*");
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                    }

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Edit mode is left before the chooser opens, so returning shows the plain
                    // grid.
                    isInEditMode = false;
                    isSelectAllChecked = false;
                    for (PhotoItemInfo photoItemInfo : mPhotoList) {
                        photoItemInfo.selectStatus = 0;
                    }
                    mImageAdapter.notifyDataSetChanged();
                    mLayoutOperationBar.setVisibility(View.GONE);
                    mCancelSelectMenuItem.setVisible(false);

                    startActivity(Intent.createChooser(intent, "Share"));
                }

            } else if (v.getId() == R.id.btn_photo_list_delete || v.getId() == R.id.layout_photo_list_delete) {

                // Deletion waits for confirmation; cancelling only closes the dialog and keeps the
                // selection.
                final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(PhotoListActivity.this);
                builder.setTitle(getString(R.string.media_snaps_delete_alert_title)
                        + "/" + getString(R.string.media_videos));
                builder.setMessage(getString(R.string.media_snaps_delete_alert_message)
                        + "/" + getString(R.string.media_videos));
                builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Iterator removal drops selected file rows without a
                        // concurrent-modification error while walking the list. Header rows have a
                        // null photoUri and are not removed here.
                        Iterator<PhotoItemInfo> iterator = mPhotoList.iterator();
                        while (iterator.hasNext()) {
                            PhotoItemInfo info = iterator.next();
                            if (info.selectStatus == 2) {
                                if (info.photoUri != null) {
                                    String realPath = info.photoUri.replace("file://", "");
                                    File file = new File(realPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    iterator.remove();
                                }
                            }
                        }

                        isInEditMode = false;
                        isSelectAllChecked = false;
                        // Rebuilds the rows from the files left on disk, so a day header whose
                        // files are all gone disappears as well.
                        getPhotoList();
                        mImageAdapter.notifyDataSetChanged();
                        mLayoutOperationBar.setVisibility(View.GONE);
                        mCancelSelectMenuItem.setVisible(false);

                        if (mPhotoList.size() == 0) {
                            mNoPhotoPrompt.setVisibility(View.VISIBLE);
                        } else {
                            mNoPhotoPrompt.setVisibility(View.GONE);
                        }
                    }
                });

                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();

            } else if (v.getId() == R.id.btn_photo_list_select_all || v.getId() == R.id.layout_photo_list_select_all) {
                // Select-all works only in edit mode. It flips between marking every row 2 and
                // every row 1, headers included, and swaps the button drawable to match.
                if (isInEditMode) {
                    if (isSelectAllChecked) {
                        for (PhotoItemInfo photoItemInfo : mPhotoList) {
                            photoItemInfo.selectStatus = 1;
                        }
                        mImageAdapter.notifyDataSetChanged();
                        isSelectAllChecked = false;
                        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                    } else {
                        for (PhotoItemInfo photoItemInfo : mPhotoList) {
                            photoItemInfo.selectStatus = 2;
                        }
                        mImageAdapter.notifyDataSetChanged();
                        isSelectAllChecked = true;
                        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_selected_style);
                    }
                }
            }
        }
    };

    /**
     * Cell taps: in edit mode they toggle selection; otherwise photos open in the viewer with a
     * shared-element transition and videos open in the player.
     */
    private PhotoListRecylerAdapter.OnItemClickListener mOnItemClickListener = new PhotoListRecylerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (isInEditMode) {
                if (mPhotoList.get(position).selectStatus == 1) {
                    mPhotoList.get(position).selectStatus = 2;
                } else if (mPhotoList.get(position).selectStatus == 2) {
                    mPhotoList.get(position).selectStatus = 1;
                }
                isSelectAllChecked = false;
                mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                mImageAdapter.notifyItemChanged(position);
            } else {
                // Builds the photo-only list passed to the viewer; videos are left out, so the
                // start index counts photos only. Example: with rows [header, photo A, video V,
                // photo B], tapping B gives the list [A, B] and hdPhotoIndex 1.
                int index = 0;
                int hdPhotoIndex = 0;
                //收集所有照片,视频由播放器打开
                ArrayList<String> hdPhotoList = new ArrayList<>();
                for (PhotoItemInfo photoItemInfo : mPhotoList) {
                    if (photoItemInfo.photoUri != null) {

                        // Matching by URI converts the adapter position into a photo-list index; a
                        // match counts only when the row is a photo.
                        if (photoItemInfo.photoUri.equals(mPhotoList.get(position).photoUri)){
                            if (photoItemInfo.mediaType == 0){
                                hdPhotoIndex = index;
                            }
                        }

                        if (photoItemInfo.mediaType == 0){
                            hdPhotoList.add(photoItemInfo.photoUri);
                            index = index + 1;
                        }

                    }
                }

                if (mPhotoList.get(position).mediaType == 0) {
                    Intent intent = new Intent(PhotoListActivity.this, PhotoViewActivity.class);
                    intent.putExtra("PHOTO_LIST", hdPhotoList);
                    intent.putExtra("POSITION", hdPhotoIndex);

                    // The tapped cell's image view is the shared element, under the same name the
                    // exit callback maps back on return.
                    ActivityCompat.startActivityForResult(PhotoListActivity.this, intent, 0,
                            ActivityOptions.makeSceneTransitionAnimation(PhotoListActivity.this,
                                    view.findViewById(R.id.image),
                                    "AlumPhotoListTransition").toBundle());

                } else {
                    Intent intent = new Intent(PhotoListActivity.this, VideoPlayerActivity.class);
                    String videoPath = mPhotoList.get(position).photoUri.replace("file://", "");
                    intent.putExtra("VIDEO_PATH", videoPath);
                    startActivityForResult(intent, 0);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if (!isInEditMode) {
                isInEditMode = true;
                PhotoListRecylerAdapter.isInEditMode = isInEditMode;
                for (PhotoItemInfo photoItemInfo : mPhotoList) {
                    photoItemInfo.selectStatus = 1;
                }

                //将当前长按的view变成选中的
                mPhotoList.get(position).selectStatus = 2;
                mImageAdapter.notifyDataSetChanged();
                mLayoutOperationBar.setVisibility(View.VISIBLE);
                if (mCancelSelectMenuItem != null){
                    mCancelSelectMenuItem.setVisible(true);
                }
            }
        }
    };

    /**
     * Refills mPhotoList from disk. It collects files, parses timestamps from their names, sorts
     * them newest first, then puts a header row before each run of files that share a year, month
     * and day. Returns whether any row was produced.
     */
    private boolean getPhotoList() {
        List<PhotoItemInfo> tempList = new ArrayList<>();

        File directory = Paths.getSnapshotDirectory(PhotoListActivity.this, Paths.getAppName(PhotoListActivity.this));
        if (directory != null) {
            String basePath = directory.toString();
            ArrayList<File> tempSnapFiles = new ArrayList<>();
            //获取底层的所有jpg文件
            getSnapFiles(tempSnapFiles, basePath);
            for (int i = 0; i < tempSnapFiles.size(); i++) {
                // Names are split on '-', '_' and '.'. With 7 tokens, only tokens 0 to 2 are read,
                // as year, month and day, and the time fields become 0. With 8 tokens, tokens 3 to
                // 6 also give hour, minute, second and millisecond. Names with other token counts
                // are skipped, and a non-numeric token makes Integer.valueOf throw
                // NumberFormatException.
                String[] array = tempSnapFiles.get(i).getName().split("[-_.]");
                if (array.length == 7) {
                    tempList.add(new PhotoItemInfo("file://" + tempSnapFiles.get(i).toString(),
                            0, Integer.valueOf(array[0]), Integer.valueOf(array[1]), Integer.valueOf(array[2]),
                            0, 0, 0, 0, 0));
                } else if (array.length == 8) {
                    tempList.add(new PhotoItemInfo("file://" + tempSnapFiles.get(i).toString(),
                            0, Integer.valueOf(array[0]), Integer.valueOf(array[1]), Integer.valueOf(array[2]),
                            Integer.valueOf(array[3]), Integer.valueOf(array[4]), Integer.valueOf(array[5]),
                            Integer.valueOf(array[6]), 0));
                }
            }
        }

        File recordDirectory = Paths.getRecordingDirectory(PhotoListActivity.this, Paths.getAppName(PhotoListActivity.this));
        if (recordDirectory != null) {
            String basePath = recordDirectory.toString();
            //获取底层的所有录影文件
            ArrayList<File> tempRecordFiles = new ArrayList<>();
            getRecordFiles(tempRecordFiles, basePath);
            for (int i = 0; i < tempRecordFiles.size(); i++) {
                // Recording names have three tokens before the date, so the date comes from tokens
                // 3 to 5. With 11 tokens the time comes from tokens 6 to 9; names with 10 tokens
                // get zero times. Media type 1 marks these rows as videos.
                String[] array = tempRecordFiles.get(i).getName().split("[-_.]");
                if (array.length == 10) {
                    tempList.add(new PhotoItemInfo("file://" + tempRecordFiles.get(i).toString(),
                            1, Integer.valueOf(array[3]), Integer.valueOf(array[4]), Integer.valueOf(array[5]),
                            0, 0, 0, 0, 0));
                } else if (array.length == 11) {
                    tempList.add(new PhotoItemInfo("file://" + tempRecordFiles.get(i).toString(),
                            1, Integer.valueOf(array[3]), Integer.valueOf(array[4]), Integer.valueOf(array[5]),
                            Integer.valueOf(array[6]), Integer.valueOf(array[7]), Integer.valueOf(array[8]),
                            Integer.valueOf(array[9]), 0));
                }
            }
        }

        //按时间排序
        Collections.sort(tempList, new Comparator<PhotoItemInfo>() {
            @Override
            public int compare(PhotoItemInfo o1, PhotoItemInfo o2) {
                if (o1.photoTimeYear < o2.photoTimeYear) {
                    return 1;
                } else if (o1.photoTimeYear == o2.photoTimeYear) {
                    if (o1.photoTimeMon < o2.photoTimeMon) {
                        return 1;
                    } else if (o1.photoTimeMon == o2.photoTimeMon) {
                        if (o1.photoTimeDay == o2.photoTimeDay) {
                            if (o1.photoTimeHour == o2.photoTimeHour) {
                                if (o1.photoTimeMin == o2.photoTimeMin) {
                                    if (o1.photoTimeSec == o2.photoTimeSec) {
                                        return Integer.compare(o2.photoTimeMSec, o1.photoTimeMSec);
                                    } else {
                                        return Integer.compare(o2.photoTimeSec, o1.photoTimeSec);
                                    }
                                } else {
                                    return Integer.compare(o2.photoTimeMin, o1.photoTimeMin);
                                }
                            } else {
                                return Integer.compare(o2.photoTimeHour, o1.photoTimeHour);
                            }
                        } else {
                            return Integer.compare(o2.photoTimeDay, o1.photoTimeDay);
                        }
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
        });

        // The list is cleared and refilled rather than replaced, so the field still refers to the
        // list object handed to the adapter.
        mPhotoList.clear();

        if (tempList.size() > 0) {

            // The first file always gets a header row, which holds only its date and a null URI.
            mPhotoList.add(new PhotoItemInfo(null,
                    0, tempList.get(0).photoTimeYear, tempList.get(0).photoTimeMon,
                    tempList.get(0).photoTimeDay, 0, 0, 0, 0, 0));

            mPhotoList.add(new PhotoItemInfo(tempList.get(0).photoUri,
                    tempList.get(0).mediaType, tempList.get(0).photoTimeYear, tempList.get(0).photoTimeMon,
                    tempList.get(0).photoTimeDay, tempList.get(0).photoTimeHour, tempList.get(0).photoTimeMin,
                    tempList.get(0).photoTimeSec, tempList.get(0).photoTimeMSec, 0));

            // A header is inserted whenever a file's date differs from the previous file's.
            // Because the list is sorted, each day gets one header. Example: files from days 3, 3
            // and 2 give [H3, f, f, H2, f].
            for (int i = 1; i < tempList.size(); i++) {
                if (tempList.get(i).photoTimeYear != tempList.get(i - 1).photoTimeYear
                        || tempList.get(i).photoTimeMon != tempList.get(i - 1).photoTimeMon
                        || tempList.get(i).photoTimeDay != tempList.get(i - 1).photoTimeDay) {
                    mPhotoList.add(new PhotoItemInfo(null, 0,
                            tempList.get(i).photoTimeYear, tempList.get(i).photoTimeMon,
                            tempList.get(i).photoTimeDay, 0, 0, 0, 0, 0));

                }
                mPhotoList.add(new PhotoItemInfo(tempList.get(i).photoUri, tempList.get(i).mediaType,
                        tempList.get(i).photoTimeYear, tempList.get(i).photoTimeMon,
                        tempList.get(i).photoTimeDay, tempList.get(i).photoTimeHour, tempList.get(i).photoTimeMin,
                        tempList.get(i).photoTimeSec, tempList.get(i).photoTimeMSec, 0));

            }
        }

        if (mPhotoList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    //file loop
    private void getSnapFiles(ArrayList<File> list, String basePath) {
        File file[] = new File(basePath).listFiles();
        if (file == null) {
            return;
        }
        for (File f : file) {
            if (f.isFile()) {
                if (f.getAbsolutePath().contains(".jpg")) {
                    list.add(f);
                }
            } else {
                if (!f.getAbsolutePath().contains(".thumnail")) {
                    getSnapFiles(list, f.getAbsolutePath());
                }
            }
        }
    }

    //file loop
    private void getRecordFiles(ArrayList<File> list, String basePath) {
        File file[] = new File(basePath).listFiles();
        if (file == null) {
            return;
        }
        for (File f : file) {
            if (f.isFile()) {
                if (f.getAbsolutePath().contains(".mp4")) {
                    list.add(f);
                }
            } else {
                if (!f.getAbsolutePath().contains(".thumnail")) {
                    getRecordFiles(list, f.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isInEditMode) {
            isInEditMode = false;
            if (mCancelSelectMenuItem != null){
                mCancelSelectMenuItem.setVisible(false);
            }
            isSelectAllChecked = false;
            mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
            for (PhotoItemInfo photoItemInfo : mPhotoList) {
                photoItemInfo.selectStatus = 0;
            }
            mImageAdapter.notifyDataSetChanged();
            mLayoutOperationBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pic_sel_action_menu, menu);
        // The cancel item is cached so edit-mode changes can show or hide it. It stays null until
        // the menu is created, which is why other methods check it before use.
        mCancelSelectMenuItem = menu.findItem(R.id.action_cancel_select);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow finishes the screen. The cancel item performs the same reset as back does
        // in edit mode.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_cancel_select) {
            if (isInEditMode) {
                isInEditMode = false;
                if (mCancelSelectMenuItem != null){
                    mCancelSelectMenuItem.setVisible(false);
                }
                mLayoutOperationBar.setVisibility(View.GONE);
                isSelectAllChecked = false;
                mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                for (PhotoItemInfo photoItemInfo : mPhotoList) {
                    photoItemInfo.selectStatus = 0;
                }
                mImageAdapter.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Spaces thumbnails: each file cell gets left and bottom padding, while header rows get none.
     * A cell that ends a row also gets right padding.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // The position is read from the layout, and the check below uses it to look up the
            // row's kind in mPhotoList.
            int childLayoutPostion = parent.getChildLayoutPosition(view);
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

            if (mPhotoList.get(childLayoutPostion).photoUri != null) {
                outRect.left = space;
                outRect.bottom = space;
            }

            //计算这个child 前面总共有多少个item，并把这些item 占的列跨度都算里面
            //如果刚好是其行的最后一列，就设置其右边距
            int totalSpanSize = 0;
            for (int i = 0; i < childLayoutPostion; i++) {
                if (mPhotoList.get(i).photoUri == null) {
                    totalSpanSize += spanCount;
                } else {
                    totalSpanSize += 1;
                }
            }

            // Example with 4 columns: a header followed by three files before this cell gives 4 +
            // 3 = 7, and 7 + 1 = 8 is divisible by 4, so this cell is treated as the last column
            // and gets a right margin.
            if ((totalSpanSize + 1) % spanCount == 0) {
                outRect.right = space;
            }
        }
    }

}
