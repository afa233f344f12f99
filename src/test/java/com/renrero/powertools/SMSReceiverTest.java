package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Telephony;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    /** The phone's SMS store: an "sms" table behind content://sms. */
    public static class Inbox extends ContentProvider {
        /**
         * In-memory database opened in onCreate, which Robolectric.setupContentProvider calls, so
         * each registration starts with an empty sms table.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms (_id integer primary key, thread_id integer, address text, person text, date integer, body text)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("sms", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert("sms", null, values));
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("sms", selection, args);
        }
        /**
         * Updates change nothing and report zero rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    File folder;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        folder = app.getFilesDir();
        // The app reads and writes under this path, the same folder that filters() writes and
        // log() reads, so receiver and test share files.
        utils.s_app_folder_path = folder.getAbsolutePath();
        utils.get_pref_record(true, app);
        // The field is static and would otherwise carry a player over from an earlier test; the
        // ringtone test reads it to reach the player the receiver made.
        SMSReceiver.myMediaPlayer = null;
    }

    /**
     * Replaces sms_blocker.txt with one filter per argument, each ended by CRLF; fields are split
     * on '::', and EMPTY fills a field a filter does not use, as in the keyword filters' number
     * field.
     */
    void filters(String... lines) throws Exception {
        try (FileWriter out = new FileWriter(new File(folder, "sms_blocker.txt"))) {
            for (String line : lines)
                out.write(line + "\r\n");
        }
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Service-centre address length zero: no SMSC address precedes the message.
        out.write(0);
        out.write(4);
        // The sender length counts digits, not bytes: '5551234' gives 7.
        out.write(from.length());
        out.write(0x81);
        // An odd digit count is padded with F so the digits pair into whole bytes.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        // Each pair is written low nibble first: '5551234F' becomes 0x55, 0x15, 0x32, 0xF4; a
        // character that is not a hex digit makes parseInt throw.
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        // Protocol identifier 0, then data coding scheme 8 for UCS-2, which is why the body is
        // encoded as UTF-16BE.
        out.write(0);
        out.write(8);
        // The seven-byte service-centre timestamp field of a deliver PDU.
        out.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length is a byte count: 'Hi' gives 4. write keeps only the low 8
        // bits, so bodies must stay under 128 characters.
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /**
     * Hands over one PDU as the radio layer would, with format 3gpp so it is parsed as GSM, then
     * idles the main looper so onReceive has finished before the caller checks anything.
     */
    static void receive(String from, String body) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(from, body)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Log lines in the order written; readAllLines throws if nothing was blocked, since the file
     * is then absent.
     */
    List<String> log() throws Exception {
        return Files.readAllLines(new File(folder, "sms_blocked_log.txt").toPath());
    }

    @Test
    public void blockedNumberIsDeletedFromTheInboxAndShownInTheLog() throws Exception {
        filters("Spam::5551234::EMPTY::0::0::false::EMPTY::0::0::false");
        // Registers Inbox under the authority sms, so the URIs used by the receiver and by this
        // test reach the same table.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        Context app = RuntimeEnvironment.getApplication();
        // One row from the blocked number and one not, so the check after the broadcast can tell a
        // targeted delete from a wiped table.
        for (String[] sms : new String[][]{{"5551234", "Buy now"}, {"5559999", "Hi"}}) {
            ContentValues row = new ContentValues();
            row.put("address", sms[0]);
            row.put("body", sms[1]);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
        }

        receive("5551234", "Buy now");

        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"address"}, null, null, null);
        // Only the 5559999 row is left, so the receiver removed the stored copy of the blocked
        // message.
        assertEquals(1, inbox.getCount());
        inbox.moveToFirst();
        assertEquals("5559999", inbox.getString(0));
        ViewSmsLogActivity screen = Robolectric.buildActivity(ViewSmsLogActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.view_sms_log_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The log screen shows an entry as number and body joined by a newline.
        assertEquals("5551234\nBuy now", ((ActionItem) list.getAdapter().getItem(0)).s_description);
    }

    @Test
    public void keywordFilterMatchesByWholeWordOrByOccurrenceAsItsSpinnerSays() throws Exception {
        // The fifth field picks the match mode: 'free' with 0 must match as a word, so 'FREE?'
        // counts whatever its case and trailing mark while 'Freedom' does not; 'lotto, win' with 1
        // matches by occurrence, so 'winner' counts.
        filters("Free::EMPTY::free::1::0::false::EMPTY::0::0::false",
                "Win::EMPTY::lotto, win::1::1::false::EMPTY::0::0::false");

        receive("5550001", "Is it FREE?");
        receive("5550002", "Freedom for all");
        receive("5550003", "You are a winner");

        List<String> log = log();
        // Two of three were blocked, logged in arrival order with sender and body as the last two
        // '::' fields.
        assertEquals(2, log.size());
        assertTrue(log.get(0).endsWith("::5550001::Is it FREE?"));
        assertTrue(log.get(1).endsWith("::5550003::You are a winner"));
    }

    @Test
    public void numberFilterTakesWildcardsAndSkipsDisabledFilters() throws Exception {
        // 'Off' ends in true and is skipped, so 5550000 gets through; 'Area' holds space-separated
        // patterns where *456 takes numbers ending in 456 and 1800* numbers starting with 1800.
        filters("Off::5550000::EMPTY::0::0::false::EMPTY::0::0::true",
                "Area::*456 1800*::EMPTY::0::0::false::EMPTY::0::0::false");

        receive("5550456", "a");
        receive("18005550000", "b");
        // Starts with 456 but does not end with it, so neither pattern takes it.
        receive("4565550", "c");
        receive("5550000", "d");

        List<String> log = log();
        assertEquals(2, log.size());
        assertTrue(log.get(0).endsWith("::5550456::a"));
        assertTrue(log.get(1).endsWith("::18005550000::b"));
    }

    @Test
    public void ringtoneFilterPlaysItsAssetRepeatedAndVibrates() throws Exception {
        // Index 1 of utils.s_ringtones, repeated "Once".
        filters("Mom::5551234::EMPTY::2::0::true::EMPTY::1::1::false::No LED");
        // Asset descriptors are turned into data sources named by their offset; the assertion
        // below rebuilds that name from the asset's own start offset to prove the filter's tone
        // was loaded.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each source reports a 1000 ms duration and no preparation delay, so prepare and start
        // succeed without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AssetFileDescriptor tone = RuntimeEnvironment.getApplication().getAssets().openFd(utils.s_ringtones[1]);

        receive("5551234", "Hello");

        ShadowMediaPlayer player = shadowOf(SMSReceiver.myMediaPlayer);
        assertEquals(DataSource.toDataSource("asset@" + tone.getStartOffset()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator ran for 1000 ms and no log file exists, so this filter signals the message
        // without blocking it.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertFalse(new File(folder, "sms_blocked_log.txt").exists());

        // The first completion plays the tone once more, as its repeat asks; the second ends
        // playback, leaving the player IDLE and b_playing_ringtone cleared.
        player.invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        player.invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        assertFalse(SMSReceiver.b_playing_ringtone);
    }

    @Test
    public void withSpeakingOnAnUnblockedMessageIsQueuedForSpeech() throws Exception {
        try (FileWriter out = new FileWriter(new File(folder, "prefs_speech.txt"))) {
            out.write("10::23::2::false::false::key::0::true::100::true::true::true::true::true::true::true::false::true::9:00::16:00\r\n");
        }

        receive("5551234", "See you at 5");

        // The receiver queues sender and body separated by ':z:' in sms.txt, then starts
        // SpeechService, which speaks queued lines.
        assertEquals("5551234:z:See you at 5", Files.readAllLines(new File(folder, "sms.txt").toPath()).get(0));
        assertEquals(SpeechService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
