/*
 * Robolectric tests for the email features, run against a GreenMail IMAPS server started fresh on
 * a free local port for each test. setUp points the default JavaMail session at that server and
 * creates a Spam folder for the one user. It also makes AsyncTask work run inline and clears
 * AlarmReceiver's static per-account check state. The account, filter and exception tests drive
 * the editors through their screens and read the saved ::-separated records with lines(). The
 * mail-check tests instead write the records with write() and account(), put mail in the inbox
 * with deliver(), run one check with tick() and read each folder back with subjects().
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;

/**
 * Accounts, filters, exceptions and the mail check, against GreenMail's IMAPS on 127.0.0.1 (on the
 * JVM's own TLS: GreenMail's server socket sets ciphers that Conscrypt refuses).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    GreenMail greenMail;
    /**
     * The only mailbox user; its login, address and password match the account the tests save or
     * write.
     */
    GreenMailUser user;

    @Before
    public void setUp() throws Exception {
        // Points the app's file folder at the app's files directory, the same folder that lines()
        // and write() use.
        utils.s_app_folder_path = app.getFilesDir().getAbsolutePath();
        // Port 0 with dynamicPort() lets GreenMail take a free port, which the session properties
        // below then read back through getImaps().
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort();
        // Allows up to 60000 ms for the TLS server to come up before start() gives up.
        imaps.setServerStartupTimeout(60000);
        greenMail = new GreenMail(imaps);
        greenMail.start();
        user = greenMail.setUser("me@example.com", "me@example.com", "secret");
        // A Spam folder next to INBOX, for the folder spinner and the File to Spam filters.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Spam");
        // The app logs in through the default mail session: here it takes GreenMail's port and
        // trusts its certificate.
        Properties props = Session.getDefaultInstance(new Properties(), null).getProperties();
        props.setProperty("mail.imaps.port", "" + greenMail.getImaps().getPort());
        props.setProperty("mail.imaps.ssl.trust", "127.0.0.1");
        // Runs AsyncTask work inline, so a server test from a button or a mail check from a tick
        // is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These static maps outlive a single test; if they were left filled, state from an earlier
        // test could stop tick() from checking or ringing.
        AlarmReceiver.m_last_mail_check.clear();
        AlarmReceiver.m_last_mail_uid.clear();
    }

    @After
    public void tearDown() {
        // Stopping frees the port and drops the mail store, so each test starts with an empty
        // inbox.
        greenMail.stop();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void idle() {
        // Runs the main looper's queued tasks, such as the results an AsyncTask posts back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> lines(String file) throws Exception {
        File f = new File(utils.s_app_folder_path, file);
        // A missing file reads as no lines, so a size of 0 holds whether a delete empties the file
        // or removes it.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    void write(String file, String... lines) throws Exception {
        // Overwrites the file and ends each given line with the line separator.
        Files.write(new File(utils.s_app_folder_path, file).toPath(), Arrays.asList(lines));
    }

    void deliver(String from, String subject) throws Exception {
        // createTextEmail takes the recipient, sender, subject and body; delivering through the
        // user puts the message straight into INBOX without going through SMTP.
        user.deliver(GreenMailUtil.createTextEmail("me@example.com", from, subject, "text", greenMail.getImaps().getServerSetup()));
    }

    List<String> subjects(String folder) throws Exception {
        List<String> subjects = new ArrayList<String>();
        // Reads the folder from GreenMail's store rather than through the app, so it shows what
        // the app moved or deleted; subjects come in the store's message order.
        for (StoredMessage m : greenMail.getManagers().getImapHostManager().getFolder(user, folder).getMessages())
            subjects.add(m.getMimeMessage().getSubject());
        return subjects;
    }

    void tick() {
        // One alarm tick with an explicit intent runs the mail check, and it finishes before
        // returning because AsyncTask work runs inline.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
    }

    @Test
    public void serverTypedAfterChoosingAProviderStaysAfterARotation() {
        ActivityController<PrefsGMailActivity> prefs = Robolectric.buildActivity(PrefsGMailActivity.class,
                new Intent(app, PrefsGMailActivity.class)).setup();
        ((Spinner) prefs.get().findViewById(R.id.spinner_type)).setSelection(2);
        // Idling lets the provider choice at position 2 be handled before the server is typed, so
        // the typed name comes after anything that choice fills in.
        idle();
        type(prefs.get(), R.id.txt_server_name, "imap.example.com");
        // recreate() rebuilds the screen as a rotation does; the typed server must survive it and
        // not be reset by the provider choice.
        prefs.recreate();
        idle();
        assertEquals("imap.example.com", ((EditText) prefs.get().findViewById(R.id.txt_server_name)).getText().toString());
    }

    @Test
    public void accountIsTestedAgainstTheServerSavedListedEditedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Goes from the hub's Email row to GMailActivity, from its settings item to the account
        // list, and from that list's add button to PrefsGMailActivity.
        Intent email = MainActivityTest.tap(main, R.id.main_list_view, "Email");
        GMailActivity gmail = Robolectric.buildActivity(GMailActivity.class, email).setup().get();
        gmail.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        EmailAccountsActivity accounts = Robolectric.buildActivity(EmailAccountsActivity.class, shadowOf(gmail).getNextStartedActivity()).setup().get();
        accounts.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(accounts).getNextStartedActivity();
        PrefsGMailActivity prefs = Robolectric.buildActivity(PrefsGMailActivity.class, add).setup().get();
        type(prefs, R.id.txt_account_name, "Home");
        type(prefs, R.id.txt_server_name, "127.0.0.1");
        type(prefs, R.id.txt_email_addr, "me@example.com");
        type(prefs, R.id.txt_password, "secret");
        // testButton logs in to GreenMail; after idling, the folder spinner holds the server's
        // folders, and Spam is expected to be selected.
        prefs.findViewById(R.id.testButton).performClick();
        idle();
        assertEquals("Spam", ((Spinner) prefs.findViewById(R.id.spinner_folder)).getSelectedItem());
        // Home saves and finishes. The record holds prefs, name, server, address and encrypted
        // password first, and the folder at index 8.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
        String[] saved = lines("email_accounts.txt").get(0).split("::");
        assertEquals(Arrays.asList("prefs", "Home", "127.0.0.1", "me@example.com"), Arrays.asList(saved).subList(0, 4));
        // The password is stored through des_encrypt, so only des_decrypt gives back the typed
        // text.
        assertEquals("secret", utils.des_decrypt(saved[4]));
        assertEquals("Spam", saved[8]);

        // Handing the add result back makes the list reload, so the new Home row can be tapped.
        shadowOf(accounts).receiveResult(add, Activity.RESULT_OK, null);
        Intent edit = MainActivityTest.tap(accounts, R.id.email_list_view, "Home");
        // An "Other" account keeps the server it was saved with, and its spam folder before a later
        // trash folder.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Trash");
        prefs = Robolectric.buildActivity(PrefsGMailActivity.class, edit).setup().get();
        idle();
        ((Spinner) prefs.findViewById(R.id.spinner_check_mail)).setSelection(4);
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
        assertEquals(1, lines("email_accounts.txt").size());
        assertEquals("127.0.0.1", lines("email_accounts.txt").get(0).split("::")[2]);
        assertEquals("4", lines("email_accounts.txt").get(0).split("::")[5]);
        assertEquals("Spam", lines("email_accounts.txt").get(0).split("::")[8]);

        prefs = Robolectric.buildActivity(PrefsGMailActivity.class, edit).setup().get();
        // The delete item opens an AlertDialog; its positive button deletes the account, and
        // idling runs the rest.
        prefs.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lines("email_accounts.txt").size());
    }

    @Test
    public void filtersAreSavedListedEditedAndDeleted() throws Exception {
        // Opened without the hub; the fab starts the filter editor for a new filter.
        GMailActivity gmail = Robolectric.buildActivity(GMailActivity.class).setup().get();
        gmail.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(gmail).getNextStartedActivity();
        EditGMailFilterActivity editor = Robolectric.buildActivity(EditGMailFilterActivity.class, add).setup().get();
        type(editor, R.id.et_filter_name, "Promo");
        ((Spinner) editor.findViewById(R.id.spinner_sms_block_type)).setSelection(1);
        type(editor, R.id.et_keyword, "promo, sale");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(editor.isFinishing());
        // receiveResult makes GMailActivity reload; each row reads as the name, ► and the action,
        // here Delete.
        shadowOf(gmail).receiveResult(add, Activity.RESULT_OK, null);

        Intent edit = MainActivityTest.tap(gmail, R.id.gmail_list_view, "Promo \u25BA Delete");
        editor = Robolectric.buildActivity(EditGMailFilterActivity.class, edit).setup().get();
        assertEquals("promo, sale", ((EditText) editor.findViewById(R.id.et_keyword)).getText().toString());
        ((Spinner) editor.findViewById(R.id.spinner_folder)).setSelection(1);
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(gmail).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Promo \u25BA Spam Folder", MainActivityTest.rowTitle((ListView) gmail.findViewById(R.id.gmail_list_view), 0));
        assertEquals(Arrays.asList("Promo::EMPTY::promo, sale::1::0::false::EMPTY::0::0::false::File to Spam"), lines("gmail_filters.txt"));

        editor = Robolectric.buildActivity(EditGMailFilterActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        // The delete goes through a SweetAlert dialog, which is accepted with its confirm button.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(0, lines("gmail_filters.txt").size());
    }

    @Test
    public void exceptionsAreSavedListedEditedAndDeletedByTheirWholeName() throws Exception {
        // A stored Bobby, whose name begins with Bob, checks that the list, the edit and the
        // delete pick Bob by the whole name.
        write("email_exceptions.txt", "Bobby::bobby@example.com");
        GMailActivity gmail = Robolectric.buildActivity(GMailActivity.class).setup().get();
        gmail.onOptionsItemSelected(new RoboMenuItem(R.id.ic_email_exception));
        EmailExceptionActivity list = Robolectric.buildActivity(EmailExceptionActivity.class, shadowOf(gmail).getNextStartedActivity()).setup().get();
        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        EditEmailExceptionActivity editor = Robolectric.buildActivity(EditEmailExceptionActivity.class, add).setup().get();
        type(editor, R.id.txt_filter_name, "Bob");
        // Typed with capitals; reopening shows it in lower case.
        type(editor, R.id.et_email, "Bob@Example.com");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);

        Intent edit = MainActivityTest.tap(list, R.id.email_exception_list_view, "Bob");
        editor = Robolectric.buildActivity(EditEmailExceptionActivity.class, edit).setup().get();
        assertEquals("bob@example.com", ((EditText) editor.findViewById(R.id.et_email)).getText().toString());
        // The list is saved with the space after the comma removed, and Bobby's line stays first
        // and unchanged.
        type(editor, R.id.et_email, "bob@example.com, rob@example.com");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Arrays.asList("Bobby::bobby@example.com", "Bob::bob@example.com,rob@example.com"), lines("email_exceptions.txt"));

        editor = Robolectric.buildActivity(EditEmailExceptionActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Only the Bob line goes, and Bobby remains.
        assertEquals(Arrays.asList("Bobby::bobby@example.com"), lines("email_exceptions.txt"));
    }

    @Test
    public void renamedExceptionSavedAfterARejectedSaveReplacesItsLine() throws Exception {
        write("email_exceptions.txt", "Bobby::bobby@example.com");
        EmailExceptionActivity list = Robolectric.buildActivity(EmailExceptionActivity.class).setup().get();
        Intent edit = MainActivityTest.tap(list, R.id.email_exception_list_view, "Bobby");
        EditEmailExceptionActivity editor = Robolectric.buildActivity(EditEmailExceptionActivity.class, edit).setup().get();
        type(editor, R.id.txt_filter_name, "Rob");
        // An empty address makes the save fail and keeps the editor open; the rename to Rob typed
        // before it must still replace the Bobby line once a valid address is saved.
        type(editor, R.id.et_email, "");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(editor.isFinishing());
        type(editor, R.id.et_email, "rob@example.com");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Arrays.asList("Rob::rob@example.com"), lines("email_exceptions.txt"));
    }

    void account(int interval) throws Exception {
        // Writes the one account in the layout the editor saves, with the password encrypted and
        // trimmed and the check interval at index 5.
        write("email_accounts.txt", "prefs::Home::127.0.0.1::me@example.com::" + utils.des_encrypt("secret").trim() + "::" + interval + "::false::0::Spam");
    }

    @Test
    public void mailCheckFilesBlockedSenderToSpamDeletesKeywordMatchRingsAndSparesExceptions() throws Exception {
        account(0);
        // Three filters: one by sender that files to Spam, one by the keyword promo with type 1
        // that deletes, and one by Boss's address in mixed case with true at index 5 and a sound
        // file.
        write("gmail_filters.txt",
                "Spammer::spammer@example.com::EMPTY::0::0::false::EMPTY::0::0::false::File to Spam",
                "Promo::EMPTY::promo::1::0::false::EMPTY::0::0::false::Delete message",
                "Boss::Boss@example.com::EMPTY::2::0::true::/sdcard/boss.mp3::0::0::false::Delete message");
        write("email_exceptions.txt", "Friends::friend@example.com");
        // ShadowMediaPlayer only prepares a data source it has info for; this gives the boss sound
        // a length of 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/boss.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        deliver("spammer@example.com", "Hello");
        deliver("shop@example.com", "Big promo today");
        deliver("shop@example.com", "Promotions inside");
        deliver("friend@example.com", "A promo for you");
        deliver("boss@example.com", "Meeting");

        tick();

        // Only Big promo today is deleted. Promotions inside and the friend's promo stay. Boss's
        // Meeting also stays in INBOX while the sound plays, which shows that the mixed-case
        // address matched the lower-case sender.
        assertEquals(Arrays.asList("Promotions inside", "A promo for you", "Meeting"), subjects("INBOX"));
        // Hello from the blocked sender is the only message moved to Spam.
        assertEquals(Arrays.asList("Hello"), subjects("Spam"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AlarmReceiver.m_mail_player).getState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The next check rings only for mail that came since.
        AlarmReceiver.m_mail_player.stop();
        // Clearing the last-check times lets the interval pass again, while m_last_mail_uid is
        // kept; with no new mail, the stopped player is not started again.
        AlarmReceiver.m_last_mail_check.clear();
        tick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(AlarmReceiver.m_mail_player).getState());
    }

    @Test
    public void mailCheckSkipsAnAccountWhoseIntervalHasNotPassed() throws Exception {
        // Interval 1 makes the account wait between checks; setUp cleared the last-check times, so
        // the first tick runs.
        account(1);
        write("gmail_filters.txt", "Spammer::spammer@example.com::EMPTY::0::0::false::EMPTY::0::0::false::File to Spam");
        deliver("spammer@example.com", "First");
        // The first tick files First to Spam; the second tick falls within the interval and is
        // skipped, so Second stays in INBOX.
        tick();
        deliver("spammer@example.com", "Second");
        tick();
        assertEquals(Arrays.asList("Second"), subjects("INBOX"));
        assertEquals(Arrays.asList("First"), subjects("Spam"));
    }

    @Test
    public void goodMorningWithItsEmailSwitchOnSpeaksTheUnreadCount() throws Exception {
        // A stored Good Morning record for Rome with true at index 8, next to an account that has
        // two unread messages.
        write("prefs_goodmorning.txt", "prefs::Rome::721943::0::07:00::false::false::false::true::0");
        account(0);
        deliver("friend@example.com", "Hello");
        deliver("shop@example.com", "Sale");

        // This broadcast action runs the Good Morning routine; the text it hands the started
        // service to speak must end with the place and an unread count of 2.
        app.sendBroadcast(new Intent("com.renrero.powertools.goodmorning"));
        idle();
        String text = shadowOf(app).getNextStartedService().getStringExtra("speak_text");
        assertTrue(text, text.endsWith("You are in Rome.  You have 2 unread emails."));
    }
}
