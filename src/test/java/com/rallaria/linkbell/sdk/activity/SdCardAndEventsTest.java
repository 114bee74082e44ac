/*
 * Robolectric tests that drive the app's SD card list, recording playback, sharing and event
 * message screens against device folders on disk. Each test saves a device through TestWorld and
 * writes clips into its sd folder or event files into its events folder. It then builds an
 * activity and polls with waitFor until background work shows in the views. Shared helpers open
 * the SD card screen, run the main looper forward, tap calendar days by their grid cell and read
 * the latest alert dialog's message. Native graphics mode lets the tests read rendered pixels back
 * from the video view.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.jeek.calendar.widget.calendar.month.MonthView;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static com.rallaria.linkbell.sdk.TestWorld.isBlue;
import static com.rallaria.linkbell.sdk.TestWorld.isRed;
import static com.rallaria.linkbell.sdk.TestWorld.next;
import static com.rallaria.linkbell.sdk.TestWorld.pixel;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdCardAndEventsTest {
    /**
     * Every test uses this one device id, both for the saved device record and for its world
     * folder, and passes it to activities as the "UID" extra.
     */
    private static final String UID = "CAM-000040-ABCDE";

    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Builds yyyyMMdd, the prefix that recording names start with; the month is raised by 1
     * because Calendar counts it from 0, so month index 2 on day 5 ends in "0305".
     */
    private static String day(Calendar calendar) {
        return String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Saves the device record, then gets its world folder, and returns the path of its sd
     * subfolder without creating it; tests that need a card present call mkdirs or write clips
     * into it.
     */
    private File sdCard() throws Exception {
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        return new File(world.device(UID, "{}"), "sd");
    }

    /**
     * setup() carries the activity through create, start and resume, so the screen is live and its
     * listing has begun when this returns.
     */
    private static RemoteSdCardActivity openSdCard() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteSdCardActivity.class).putExtra("UID", UID);
        return Robolectric.buildActivity(RemoteSdCardActivity.class, intent).setup().get();
    }

    /** Lets the window lay out, as frames pass. */
    private static void layout() {
        // The main looper is paused under Robolectric; idling it for 100 ms moves its clock
        // forward and runs the layout passes and posted tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Selecting the last adapter row and laying out binds the list's end, which the tests count on
     * to make the screen ask for the next page.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        layout();
    }

    /**
     * Taps a day at the centre of its cell, using the same layout as the calendar: 7 columns from
     * Sunday, 6 rows, cell = first day's weekday column + day - 1; for a month that starts on a
     * Wednesday (column 3), day 10 is cell 12, column 5 row 1, so x = 5.5 * width / 7 and y = 1.5
     * * height / 6.
     */
    private static void tapDay(MonthView month, int day) {
        Calendar first = Calendar.getInstance();
        first.set(month.getSelectYear(), month.getSelectMonth(), 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        float x = (cell % 7 + 0.5f) * month.getWidth() / 7f;
        float y = (cell / 7 + 0.5f) * month.getHeight() / 6f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap; the up, 50 ms later, is the event that
        // selects the day.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Dialogs appear from background callbacks, so this waits until the latest one is showing and
     * holds the custom alert's message view before reading its text.
     */
    private static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message) != null);
        // The message view is looked up again here rather than kept from the wait condition.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message)).getText().toString();
    }

    /**
     * Asks the adapter for a freshly bound row with no recycled view, so rows can be inspected
     * whether or not they are on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void browsesTheDaysAndPagesAndFormatsTheCard() throws Exception {
        File sd = sdCard();
        Calendar today = Calendar.getInstance();
        // Picks a second day in the same month that is never today: day 1, or day 2 when today is
        // the 1st.
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        Calendar other = (Calendar) today.clone();
        other.set(Calendar.DAY_OF_MONTH, otherDay);
        for (int i = 0; i < 25; i++) {
            // Names run from _100000 to _102400 (hour 10, minute i), one frame each, giving 25
            // recordings today, more than one 20-row page.
            TestWorld.writeClip(new File(sd, day(today) + String.format("_10%02d00(10).avi", i)), 1);
        }
        TestWorld.writeClip(new File(sd, day(other) + "_090000(10).avi"), 1);

        RemoteSdCardActivity activity = openSdCard();
        ListView list = activity.findViewById(R.id.lv_remote_video_list);
        // The first page holds 20 of the 25 recordings.
        waitFor(() -> list.getAdapter().getCount() == 20);
        // Row 0 is the newest recording, i = 24, and its shown name drops the "(10)" part of the
        // file name.
        assertEquals(day(today) + "_102400.avi", ((TextView) row(list, 0).findViewById(R.id.tv_remote_video_list_name)).getText().toString());

        // Reaching the end loads the second page, the remaining 5 rows; reaching it again with
        // nothing left gives the toast.
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 25);
        scrollToEnd(list);
        waitFor(() -> "No more recordings".equals(ShadowToast.getTextOfLatestToast()));

        MonthView month = ((MonthCalendarView) activity.findViewById(R.id.mcvCalendar)).getCurrentMonthView();
        // Tapping the other day lists only its single recording.
        tapDay(month, otherDay);
        waitFor(() -> list.getAdapter().getCount() == 1);
        int emptyDay = otherDay == 1 ? 3 : (today.get(Calendar.DAY_OF_MONTH) == 2 ? 3 : 2);
        tapDay(month, emptyDay);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_remote_sd_card_no_record_prompt).getVisibility());

        // The SD info dialog may appear after a device query, so its total-size view is awaited
        // before use.
        shadowOf(activity).clickMenuItem(R.id.action_sd_info);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sd_info_dlg_total_size) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // 16.0G matches 16384 MB, the default card size in the device settings, divided by 1024.
        assertEquals("16.0G", ((TextView) info.findViewById(R.id.sd_info_dlg_total_size)).getText().toString());
        // Format first asks for confirmation through the custom alert; the positive button carries
        // it out.
        info.findViewById(R.id.btn_foramt_sd_card).performClick();
        assertEquals("Formatting erases every recording on the SD card.", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();
        waitFor(() -> "The SD card was formatted.".equals(ShadowToast.getTextOfLatestToast()));
        // After formatting, the list is emptied and every file in the sd folder is gone, while the
        // folder itself still lists.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, sd.list().length);
    }

    @Test
    public void comingBackAtOnceConnectsAgain() throws Exception {
        File sd = sdCard();
        Calendar today = Calendar.getInstance();
        TestWorld.writeClip(new File(sd, day(today) + "_100000(10).avi"), 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteSdCardActivity.class).putExtra("UID", UID);
        ActivityController<RemoteSdCardActivity> controller = Robolectric.buildActivity(RemoteSdCardActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.lv_remote_video_list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        TestWorld.writeClip(new File(sd, day(today) + "_110000(10).avi"), 1);
        // Goes through the whole pause, stop, restart, start and resume cycle with no delay
        // between steps.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void playsARecordingAndReturnsTheSession() throws Exception {
        File sd = sdCard();
        String name = day(Calendar.getInstance()) + "_120000(10).avi";
        // 20 frames at 66 ms each make a 1320 ms recording.
        TestWorld.writeClip(new File(sd, name), 20);
        RemoteSdCardActivity activity = openSdCard();
        ListView list = activity.findViewById(R.id.lv_remote_video_list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        row(list, 0).findViewById(R.id.btn_remote_video_list_play).performClick();
        // The play button starts the playback screen, taken here as the next activity the SD card
        // screen started, with the file name as the "FILENAME" extra.
        RemotePlayBackActivity playback = next(activity);
        assertEquals(name, playback.getIntent().getStringExtra("FILENAME"));
        StreamView streamView = (StreamView) ((ViewGroup) playback.findViewById(R.id.layout_player)).getChildAt(0);
        SeekBar seekBar = playback.findViewById(R.id.player_seekbar);
        // Frames are only drawn once the view has a surface.
        TestWorld.createSurface(streamView);
        // The checks rely on the written clip showing red on its left half and blue on its right
        // half.
        waitFor(() -> isRed(pixel(streamView, 0.25f, 0.5f)) && isBlue(pixel(streamView, 0.75f, 0.5f)));
        // The seek bar's maximum is the recording's length in ms: 20 * 66 = 1320.
        assertEquals(20 * 66, seekBar.getMax());

        // The first tap pauses; the two reads 300 ms apart, each after the looper runs its posted
        // updates, must show the same progress.
        playback.findViewById(R.id.player_play_iv).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        int heldAt = seekBar.getProgress();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heldAt, seekBar.getProgress());
        // The second tap resumes, and the refresh control becoming visible is taken as the end of
        // the recording.
        playback.findViewById(R.id.player_play_iv).performClick();
        waitFor(() -> playback.findViewById(R.id.player_fail_refresh).getVisibility() == View.VISIBLE);
        assertTrue(seekBar.getProgress() > heldAt);
        // At the end the clock reads 00:01, the whole seconds of 1320 ms.
        assertEquals("00:01", ((TextView) playback.findViewById(R.id.player_current_time)).getText().toString());

        // The session handle travels as the "HANDLE" extra; leaving playback returns it as the
        // result code, so the list screen can reuse that session.
        int handle = playback.getIntent().getIntExtra("HANDLE", -1);
        playback.findViewById(R.id.btn_remote_video_list_play_back).performClick();
        waitFor(playback::isFinishing);
        assertEquals(handle, shadowOf(playback).getResultCode());

        // Delivers the playback result to the SD card screen by hand; the next play must then pass
        // the same handle on.
        shadowOf(activity).receiveResult(playback.getIntent(), handle, null);
        row(list, 0).findViewById(R.id.btn_remote_video_list_play).performClick();
        RemotePlayBackActivity again = next(activity);
        assertEquals(handle, again.getIntent().getIntExtra("HANDLE", -1));
        StreamView againView = (StreamView) ((ViewGroup) again.findViewById(R.id.layout_player)).getChildAt(0);
        TestWorld.createSurface(againView);
        waitFor(() -> isRed(pixel(againView, 0.25f, 0.5f)));
    }

    @Test
    public void aMissingRecordingShowsItsError() throws Exception {
        // The card exists but holds no recordings, so the named file cannot be found.
        sdCard().mkdirs();
        // HANDLE -1 is the same value the earlier test treats as absent when reading the extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemotePlayBackActivity.class)
                .putExtra("UID", UID).putExtra("HANDLE", -1).putExtra("FILENAME", "20260101_000000(10).avi");
        RemotePlayBackActivity playback = Robolectric.buildActivity(RemotePlayBackActivity.class, intent).setup().get();
        // The play button shows once the screen is ready, and tapping it tries to open the
        // recording.
        waitFor(() -> playback.findViewById(R.id.btn_remote_playback_play).getVisibility() == View.VISIBLE);
        playback.findViewById(R.id.btn_remote_playback_play).performClick();
        assertEquals("The recording could not be opened.", dialogMessage());
    }

    @Test
    public void sharesARecordingAsMp4AndThenFromTheCache() throws Exception {
        File sd = sdCard();
        String name = day(Calendar.getInstance()) + "_130000(10).avi";
        TestWorld.writeClip(new File(sd, name), 12);
        RemoteSdCardActivity activity = openSdCard();
        ListView list = activity.findViewById(R.id.lv_remote_video_list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Sharing converts the recording to MP4 in the cache and starts a chooser around a send
        // intent whose stream is a content URI from the app's provider.
        row(list, 0).findViewById(R.id.btn_remote_video_list_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rallaria.linkbell.sdk.provider", uri.getAuthority());
        // The cached file name is the device id, an underscore and the recording name without
        // "(10)", with an .mp4 extension.
        File mp4 = new File(activity.getCacheDir(), "cache_2/" + UID + "_" + day(Calendar.getInstance()) + "_130000.mp4");
        // frames that come before the app has opened the file are not kept
        int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalFrames();
        // Some of the 12 written frames may be dropped, so only a count between 1 and 12 is
        // required.
        assertTrue(frames > 0 && frames <= 12);
        long written = mp4.lastModified();

        // The second share reuses the cached MP4: a chooser starts with no wait, and the file's
        // modified time is unchanged.
        row(list, 0).findViewById(R.id.btn_remote_video_list_share).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(written, mp4.lastModified());
    }

    @Test
    public void aDeviceWithoutSdCardSaysSo() throws Exception {
        // The device and its folder exist but no sd folder is made, so the device reports no card.
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        world.device(UID, "{}");
        openSdCard();
        assertEquals("The device has no SD card.", dialogMessage());
    }

    @Test
    public void eventMessagesArriveAndPlayTheirClip() throws Exception {
        File device = world.device(UID, "{}");
        // The clip is named by its start time in UTC to the second; with the device time zone
        // setting at its default of 0, that name is its start time.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.MINUTE, -5);
        TestWorld.writeClip(new File(device, "sd/" + String.format("%04d%02d%02d_%02d%02d%02d(10).avi",
                start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH),
                start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND))), 20);
        // The push service's token is used both to subscribe the device on event channel 1 and in
        // the saved device record.
        String token = TestWorld.startLinkBellService();
        EasyCamApi.getInstance().subscribeMessage(UID, AppConstants.getAppName(UID), AppConstants.getPushArg(UID),
                token, "Porch", 1);
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, token, null);
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView messages = main.findViewById(R.id.rv_message_list);

        // The ring falls 500 ms after the clip starts, inside its 1320 ms span, so that clip is
        // the one played.
        long ringTime = start.getTimeInMillis() + 500;
        // Event files are named by UTC time in ms and event id: 1 is a ring, 3 is motion; the
        // motion event a minute before the clip has no recording.
        TestWorld.write(new File(device, "events/" + ringTime + "_1"), "");
        TestWorld.write(new File(device, "events/" + (start.getTimeInMillis() - 60000) + "_3"), "");
        waitFor(() -> messages.getAdapter().getItemCount() == 2);

        // A holder is created and bound by hand so that message rows can be read and clicked
        // without relying on RecyclerView layout.
        RecyclerView.ViewHolder holder = messages.getAdapter().createViewHolder(messages, 0);
        messages.getAdapter().bindViewHolder(holder, 0);
        assertEquals("Someone rang", ((TextView) holder.itemView.findViewById(R.id.tv_message_list_item_msg)).getText().toString());
        holder.itemView.performClick();
        EventPlayBackActivity event = next(main);
        // Tapping the ring opens event playback with the event's exact time as the "TIME_UTC"
        // extra.
        assertEquals(ringTime, event.getIntent().getLongExtra("TIME_UTC", 0));
        StreamView streamView = (StreamView) ((ViewGroup) event.findViewById(R.id.layout_player)).getChildAt(0);
        TestWorld.createSurface(streamView);
        waitFor(() -> isRed(pixel(streamView, 0.25f, 0.5f)) && isBlue(pixel(streamView, 0.75f, 0.5f)));

        messages.getAdapter().bindViewHolder(holder, 1);
        // The long press is handled (returns true); with the tap that follows, both messages end
        // up selected, since delete then leaves none.
        assertTrue(holder.itemView.performLongClick());
        messages.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        main.findViewById(R.id.btn_message_delete).performClick();
        assertEquals(0, messages.getAdapter().getItemCount());
    }

    @Test
    public void anEventWithoutRecordingSaysSo() throws Exception {
        // An empty card and an event time of now leave no recording whose span holds the event.
        sdCard().mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventPlayBackActivity.class)
                .putExtra("UID", UID).putExtra("TIME_UTC", System.currentTimeMillis()).putExtra("EVENT_ID", 1);
        Robolectric.buildActivity(EventPlayBackActivity.class, intent).setup();
        assertEquals("No recording was found for this event.", dialogMessage());
    }
}
