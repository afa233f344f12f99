/*
 * Shows the about screen, with a clickable mail link, a clickable website text and buttons that
 * open the Play store or close the screen. A hidden tap counter opens a dialog with ringtone and
 * tag diagnostics taken from utils. The screen opens with the slide-left animation pair. The Back
 * key and the Up button both close it with the slide-right pair.
 */
package com.renrero.powertools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AboutActivity extends AppCompatActivity
{
    /**
     * Counts calls to doBBM. It is reset to 0 each time the info dialog is shown.
     */
    int i_count = 0;
    /**
     * Holds the last diagnostic text that doBBM built.
     */
    String s_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.activity_about);

        setTitle(R.string.action_about);

        TextView textView = (TextView)findViewById(R.id.textViewWebsite);
        // LinkMovementMethod makes taps on links inside the text open them, instead of the text
        // just showing them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView email_text = (TextView)findViewById(R.id.email_text);
        // Html.fromHtml turns the anchor into a clickable span. Without the movement method on the
        // next line, the link would show but not respond to taps.
        email_text.setText(Html.fromHtml("<a href=\"mailto:support@vendor.example\">Email feedback to support</a>"));
        email_text.setMovementMethod(LinkMovementMethod.getInstance());

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up button closes this screen.
                finish();
                // This runs after finish so the closing animation replaces the default transition.
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back is consumed here so it closes the screen with the same animation as the Up button.
        // Every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the 11th call does anything. Calls 1 to 10 just count, and on the 11th i_count reaches
     * 11, which is > 10, so it resets to 0 and shows the dialog. The next dialog then needs 11
     * more calls.
     */
    public void doBBM(View view)
    {
        i_count++;

        if (i_count > 10)
        {
            i_count = 0;
            boolean a_ok = false;
            boolean b_ok = false;
            // a_ok becomes true when the default ringtone string starts with utils.s_default_mp3.
            if (utils.get_default_ringtone(getApplicationContext()).startsWith(utils.s_default_mp3))
            {
                a_ok = true;
            }

            // b_ok needs s_temp_v to be non-null, non-empty and equal to s_tag_1. The null check
            // comes first, so equals is never called on null.
            if (utils.s_temp_v != null && !utils.s_temp_v.isEmpty())
            {
                if (utils.s_temp_v.equals(utils.s_tag_1))
                {
                    b_ok = true;
                }
            }
            // The text has one value per line: s_temp_v, s_default_mp3, the current default
            // ringtone, then both flags.
            s_text = utils.s_temp_v + "\n" + utils.s_default_mp3 +  "\n" + utils.get_default_ringtone(getApplicationContext()) + "\na_ok=" + a_ok + "\n" + "b_ok=" + b_ok;

            String title = "Info";

            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(title)
                    .setContentText(s_text)
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();
                        }
                    })
                    .show();

        }
    }

    /**
     * This closes the screen without the slide animation that the Back and Up paths use.
     */
    public void onOKClicked(View view)
    {
        finish();
    }

    public void onGooglePlayClicked(View view)
    {
        // If nothing handles market: links, startActivity throws ActivityNotFoundException, and a
        // toast is shown instead of the screen crashing.
        Uri uri = Uri.parse("market://search?q=pub:Example Vendor");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), "Google Play not installed", Toast.LENGTH_LONG).show();
        }

    }

    public void onAddReviewClicked(View view)
    {
        // This has the same fallback as onGooglePlayClicked, but it opens this app's own store
        // details page.
        Uri uri = Uri.parse("market://details?id=com.renrero.powertools");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), "Google Play not installed", Toast.LENGTH_LONG).show();
        }

    }


}
