/*
 * Shows an about screen: two text views are filled from inline HTML, one with programming, library
 * and icon credits, the other with the license name and a source link, and both are made to open
 * their links when tapped.
 */
package com.welnoren.kudesnik;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView about = (TextView) findViewById(R.id.about_textview);
        TextView about_link = (TextView) findViewById(R.id.about_textview2);

        // Html.fromHtml turns the markup into styled text with link spans; the <br> tags supply
        // the line breaks, since plain newlines in HTML collapse to spaces.
        about.setText(Html.fromHtml(
                "<br><b>Programming:</b> <br> " +
                "<a href=\"http://developer.example/\">Sample Developer</a><br><br>" +
                        "<b>Libs:</b><br>" +
                "<a href=\"https://code.example/ExFilePicker\">ExFilePicker by Library Author </a><br>" +
                " Zip4j <br> "+
                        "java-unrar-0.5<br>" +
                "Apache Commons Compress<br>" +
                " <a href=\"http://artist.example/\">iSuite Revoked Icon by Icon Artist</a><br>" +
                " <a href=\"http://www.elegantthemes.com/blog/freebie-of-the-week/free-line-style-icons\">Line-Style Icons BY elegantthemes</a><br>"
                ));



        about.setTextSize(14.0f);

        // Without LinkMovementMethod the anchors render as links but taps on them do nothing.
        about.setMovementMethod(LinkMovementMethod.getInstance());

        about_link.setText(Html.fromHtml(
                "<br><br> Apache 2.0. License <br>" +
                        "<a href=\"https://code.example/kudesnik-archive-manager\">Source</a>"
        ));

        about_link.setMovementMethod(LinkMovementMethod.getInstance());

        about_link.setTextSize(14.0f);

    }
}
