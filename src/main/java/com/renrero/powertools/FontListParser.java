package com.renrero.powertools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the named font families of the system font list (/system/etc/fonts.xml).
 */
public class FontListParser {

    public static class SystemFont {
        public final String name;

        SystemFont(String name) {
            this.name = name;
        }
    }

    /**
     * Never null: an unreadable list gives an empty one.
     */
    public static List<SystemFont> safelyGetSystemFonts() {
        List<SystemFont> fonts = new ArrayList<>();
        try {
            InputStream in = new FileInputStream(new File("/system/etc/fonts.xml"));
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e == XmlPullParser.START_TAG && parser.getName().equals("family")) {
                        String name = parser.getAttributeValue(null, "name");
                        if (name != null)
                            fonts.add(new SystemFont(name));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        return fonts;
    }
}
