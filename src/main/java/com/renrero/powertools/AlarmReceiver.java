package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.search.FlagTerm;

/**
 * The minute tick: ptService arms a repeating one-minute alarm to this receiver (explicit intent,
 * no extras), and the app's timed work runs here.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        utils.g_context = context;
        utils.get_pref_record(false, context);
        check_mail(context);
    }

    /** The minute (since the epoch) each account of email_accounts.txt was last checked, by name. */
    static HashMap<String, Long> m_last_mail_check = new HashMap<String, Long>();
    static MediaPlayer m_mail_player = null;

    /**
     * The mail check runs off the main thread: each enabled account whose interval has passed
     * since its last check logs in as PrefsGMailActivity's Test does and filters its unread INBOX
     * messages.
     */
    void check_mail(final Context context)
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (String line : read_lines("email_accounts.txt")) {
                    check_mail_account(context, line.split("::"));
                }
                return null;
            }
        }.execute();
    }

    /**
     * Account fields: 1 name, 2 server, 3 email, 4 DES-encrypted password, 5 interval (an index of
     * utils.i_repeat_minutes), 6 disabled, 8 spam folder. A sender listed in email_exceptions.txt
     * is never filtered; otherwise the first matching filter acts on the message.
     */
    void check_mail_account(Context context, String[] account)
    {
        IMAPStore imapStore = null;
        try {
            long minute = System.currentTimeMillis() / 60000;
            Long last = m_last_mail_check.get(account[1]);
            if (Boolean.parseBoolean(account[6]) ||
                    (last != null && minute - last < utils.i_repeat_minutes[Integer.parseInt(account[5])])) {
                return;
            }
            m_last_mail_check.put(account[1], minute);

            Properties props = new Properties();
            props.setProperty("mail.store.protocol", "imaps");
            Session session = Session.getDefaultInstance(props, null);
            imapStore = (IMAPStore) session.getStore("imaps");
            imapStore.connect(account[2], account[3], utils.des_decrypt(account[4]));

            List<String> exceptions = read_lines("email_exceptions.txt");
            List<String> filters = read_lines("gmail_filters.txt");
            Folder inbox = imapStore.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message message : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
                String sender = ((InternetAddress) message.getFrom()[0]).getAddress().toLowerCase();
                String subject = message.getSubject() == null ? "" : message.getSubject().toLowerCase();
                boolean b_excepted = false;
                for (String exception : exceptions) {
                    b_excepted |= Arrays.asList(exception.split("::")[1].split(",")).contains(sender);
                }
                String[] filter = b_excepted ? null : find_mail_filter(filters, sender, subject);
                if (filter == null) {
                    continue;
                }
                // Filter fields: 3 type (0 sender, 1 keyword, 2 ringtone), 5 vibrate, 6 ringtone
                // file, 7 ringtone index, 8 repeat index, 10 "Delete message" or "File to Spam".
                if (filter[3].equals("2")) {
                    play_mail_ringtone(context, filter);
                } else {
                    if (filter[10].equals("File to Spam")) {
                        inbox.copyMessages(new Message[]{message}, imapStore.getFolder(account[8]));
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            inbox.close(true);
        } catch (Exception e) {
        }

        try {
            if (imapStore != null) {
                imapStore.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first enabled filter of gmail_filters.txt whose senders (field 1, comma-separated)
     * include the sender, or whose keywords (field 2) appear in the subject as a whole word (field
     * 4 is 0) or anywhere; null when none does.
     */
    static String[] find_mail_filter(List<String> filters, String sender, String subject)
    {
        for (String line : filters) {
            String[] items = line.split("::");
            if (Boolean.parseBoolean(items[9])) {
                continue;
            }
            boolean b_match = false;
            if (!items[3].equals("1")) {
                for (String email : items[1].toLowerCase().split(",")) {
                    b_match |= email.trim().equals(sender);
                }
            }
            if (!items[3].equals("0") && !items[2].equals("EMPTY")) {
                for (String word : items[2].replaceAll("&#58", ":").toLowerCase().split(",")) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        b_match |= items[4].equals("0") ?
                                Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(subject).find() :
                                subject.contains(word);
                    }
                }
            }
            if (b_match) {
                return items;
            }
        }
        return null;
    }

    /** Plays the filter's tone, repeated utils.i_ringtone_repeat_times times, and vibrates if set. */
    static void play_mail_ringtone(Context context, String[] filter)
    {
        try {
            if (m_mail_player == null) {
                m_mail_player = new MediaPlayer();
            }
            m_mail_player.reset();
            int i_ringtone = Integer.parseInt(filter[7]);
            if (i_ringtone == 0) {
                m_mail_player.setDataSource(filter[6]);
            } else {
                AssetFileDescriptor descriptor = context.getAssets().openFd(utils.s_ringtones[i_ringtone]);
                m_mail_player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            final int[] repeats = {utils.i_ringtone_repeat_times[Integer.parseInt(filter[8])]};
            m_mail_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (repeats[0]-- > 0) {
                        mp.start();
                    }
                }
            });
            m_mail_player.prepare();
            m_mail_player.start();
        } catch (Exception e) {
        }

        if (Boolean.parseBoolean(filter[5])) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
    }

    /** The lines of a file in the app folder, up to the first empty line. */
    static List<String> read_lines(String file_name)
    {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(utils.s_app_folder_path + "/" + file_name)));
            String line = in.readLine();
            while (line != null && !line.isEmpty()) {
                lines.add(line);
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
        }
        return lines;
    }
}
