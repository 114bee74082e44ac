/*
 * Covers the photo and video list, the photo and video viewers, the FAQ screens and the push
 * diagnosis screen. makeMedia writes files into the app's snapshot and recording folders.
 * openPhotoList builds the list and drains the main looper so that loading has finished. holder
 * binds a single row so its views can be checked. Tests that open another screen follow the click
 * with next, which hands back the activity started from the given one.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static com.rallaria.linkbell.sdk.TestWorld.next;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaFaqAndDiagnosisTest {
    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Set by makeMedia so tests can check which files a delete removed or a viewer opened.
     */
    private File mPhotoOld;
    private File mPhotoNew;
    private File mVideo;

    /**
     * Writes two photos on consecutive days, one video on the newer day, and a photo inside a
     * sub/.thumnail folder under snapshots. The list is expected to show five rows: two day
     * headers and three media items. So the file in the thumbnail folder, which carries a later
     * day, must be left out; otherwise a third header would appear.
     */
    private void makeMedia() throws Exception {
        // An activity that is built but not set up is enough as a context for the path helpers.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        String app = Paths.getAppName(context);
        File snapshots = Paths.getSnapshotDirectory(context, app);
        File recordings = Paths.getRecordingDirectory(context, app);
        mPhotoOld = new File(snapshots, "2026-12-16_10-00-00-000.jpg");
        mPhotoNew = new File(snapshots, "2026-12-17_09-00-00-000.jpg");
        mVideo = new File(recordings, "CAM-000070-ABCDE_2026-12-17_11-00-00-000.mp4");
        TestWorld.write(mPhotoOld, "jpg");
        TestWorld.write(mPhotoNew, "jpg");
        TestWorld.write(new File(snapshots, "sub/.thumnail/2026-12-18_10-00-00-000.jpg"), "jpg");
        TestWorld.write(mVideo, "mp4");
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Creates the holder with the position's own view type so that headers and media rows get
        // their matching layouts. The raw cast lets bindViewHolder accept the wildcard adapter.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        ((RecyclerView.Adapter) adapter).bindViewHolder(holder, position);
        return holder;
    }

    private static PhotoListActivity openPhotoList() {
        PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        // Runs posted main-thread work so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsTheMediaNewestFirstUnderDayHeaders() throws Exception {
        // Before makeMedia runs, the list is empty and shows the no-photo prompt.
        PhotoListActivity empty = openPhotoList();
        TextView prompt = empty.findViewById(R.id.tv_photo_list_no_photo_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("No photos/videos", prompt.getText().toString());

        makeMedia();
        PhotoListActivity activity = openPhotoList();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The rows come out newest first: newer day header, video, newer photo, older day header,
        // older photo. The video sorts above the photo of its own day and is the only item that
        // shows the play button.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("2026-12-17", ((TextView) holder(list, 0).itemView.findViewById(R.id.tv_photo_list_header_date)).getText().toString());
        assertEquals(View.VISIBLE, holder(list, 1).itemView.findViewById(R.id.btn_photo_list_item_play).getVisibility());
        assertEquals(View.GONE, holder(list, 2).itemView.findViewById(R.id.btn_photo_list_item_play).getVisibility());
        assertEquals("2026-12-16", ((TextView) holder(list, 3).itemView.findViewById(R.id.tv_photo_list_header_date)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_photo_list_no_photo_prompt).getVisibility());
    }

    @Test
    public void selectsSharesAndDeletes() throws Exception {
        makeMedia();
        PhotoListActivity activity = openPhotoList();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long click enters selection mode and shows the operation bar.
        assertTrue(holder(list, 2).itemView.performLongClick());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_photo_list_operation_bar).getVisibility());
        activity.findViewById(R.id.btn_photo_list_select_all).performClick();
        // Select all, then share, sends the three media files, not the headers, as content URIs
        // from the app's provider inside a chooser. Sharing also ends selection mode.
        activity.findViewById(R.id.btn_photo_list_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("com.rallaria.linkbell.sdk.provider", uris.get(0).getAuthority());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_photo_list_operation_bar).getVisibility());

        // Selecting only the older photo and confirming deletes that file and keeps the newer one.
        // The list drops from five rows to three because the older day loses its header along with
        // its only item.
        holder(list, 4).itemView.performLongClick();
        activity.findViewById(R.id.btn_photo_list_delete).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_title);
        assertEquals("Delete photos/videos", title.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();
        assertFalse(mPhotoOld.exists());
        assertTrue(mPhotoNew.exists());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void opensPhotosAndVideos() throws Exception {
        makeMedia();
        PhotoListActivity activity = openPhotoList();
        RecyclerView list = activity.findViewById(R.id.recycler);

        holder(list, 4).itemView.performClick();
        PhotoViewActivity photo = next(activity);
        // The older photo is index 1 among the photos alone, newest first, not its list position
        // 4.
        assertEquals(1, photo.getIntent().getIntExtra("POSITION", -1));
        photo.onBackPressed();
        // Going back returns the shown photo's file URL as the result.
        assertEquals("file://" + mPhotoOld.getPath(), shadowOf(photo).getResultIntent().getStringExtra("ALBUM_PHOTO_URL"));

        // The play button opens the player with the video's path, and the player shows the file
        // name as its title.
        holder(list, 1).itemView.findViewById(R.id.btn_photo_list_item_play).performClick();
        VideoPlayerActivity player = next(activity);
        assertEquals(mVideo.getPath(), player.getIntent().getStringExtra("VIDEO_PATH"));
        MyJzvdStd video = player.findViewById(R.id.jz_video);
        assertEquals(mVideo.getName(), video.titleTextView.getText().toString());

        // An empty path makes the player show a snackbar instead of playing.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("VIDEO_PATH", "");
        VideoPlayerActivity failed = Robolectric.buildActivity(VideoPlayerActivity.class, missing).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = failed.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("The video cannot be played.", snackbar.getText().toString());
    }

    @Test
    public void faqListsTheQuestionsAndOpensTheirPages() {
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        main.findViewById(R.id.tv_drawer_menu_faq).performClick();
        FAQActivity faq = next(main);
        ListView list = faq.findViewById(R.id.lv_faqs);
        // Five FAQ entries, each opening a web page titled with the entry's name and loading its
        // asset page in the same order as pages.
        assertEquals(5, list.getAdapter().getCount());
        String[] pages = {"faq_learn_linkbell_en.html", "faq_add_device_fail_en.html", "faq_connect_to_device_fail_en.html",
                "faq_cannot_get_video_call_en.html", "faq_forgot_password_en.html"};
        for (int i = 0; i < 5; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            FAQWebViewActivity page = next(faq);
            String title = ((com.rallaria.linkbell.sdk.model.SettingItemInfo) list.getAdapter().getItem(i)).settingName;
            assertEquals(title, page.getSupportActionBar().getTitle().toString());
            assertEquals("file:///android_asset/html/faq/" + pages[i],
                    shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_faq)).getLastLoadedUrl());
        }
    }

    @Test
    public void pushDiagnosisShowsServicesTokenAndSubscriptions() throws Exception {
        // Only the first device is subscribed and saved with the token. The second is saved with
        // an empty token and stays unsubscribed.
        world.device("CAM-000071-ABCDE", "{}");
        world.device("CAM-000072-ABCDE", "{}");
        String token = TestWorld.startLinkBellService();
        EasyCamApi.getInstance().subscribeMessage("CAM-000071-ABCDE", AppConstants.getAppName("CAM-000071-ABCDE"),
                AppConstants.getPushArg("CAM-000071-ABCDE"), token, "Porch", 1);
        TestWorld.saveDevice(0, "Porch", "CAM-000071-ABCDE", "admin", 1, 1, token, null);
        TestWorld.saveDevice(0, "Hall", "CAM-000072-ABCDE", "admin", 0, 1, "", null);
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        main.findViewById(R.id.tv_drawer_menu_push_diagnosis).performClick();
        FCMDiagnosisActivity diagnosis = next(main);

        diagnosis.findViewById(R.id.btn_fcm_diagnosis_start).performClick();
        TextView status = diagnosis.findViewById(R.id.tv_fcm_diagnosis_subscribe_status);
        // The status text fills in over time, so the test waits until the last device appears in
        // it.
        waitFor(() -> status.getText().toString().contains("CAM-000072-ABCDE"));
        // Under the test runtime the Play services check reads NG, while the token field shows the
        // service's token.
        assertEquals("NG", ((TextView) diagnosis.findViewById(R.id.tv_fcm_diagnosis_google_play_service_check_result)).getText().toString());
        assertEquals(token, ((TextView) diagnosis.findViewById(R.id.et_fcm_diagnosis_token)).getText().toString());
        assertTrue(status.getText().toString().contains("CAM-000071-ABCDE: subscribed"));
        assertTrue(status.getText().toString().contains("CAM-000072-ABCDE: unSubscribed"));
    }
}
