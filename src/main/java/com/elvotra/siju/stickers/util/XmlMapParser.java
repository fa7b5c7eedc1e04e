/*
 * Reads a compiled XML resource into a map from each key element's text to the texts of the string
 * elements after it, in document order. It keeps the name of the last start tag and the last key
 * text it saw; text under a string tag is appended to that key's list. Parse and I/O errors are
 * printed, and the map built so far is returned.
 */
package com.elvotra.siju.stickers.util;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlMapParser {
    private XmlPullParser parser;

    public XmlMapParser(Context context, int sourceid) {
        parser = context.getResources().getXml(sourceid);
    }

    public HashMap<String, ArrayList<String>> parse() {
        HashMap<String, ArrayList<String>> rootMap = new HashMap<>();
        int eventType;
        String key = null;
        String tag = null;

        try {
            // Moves past the start-of-document event before the loop reads event types.
            parser.next();

            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                } else if (eventType == XmlPullParser.TEXT) {
                    // tag is the last start tag seen, e.g.
                    // <key>code</key><string>a1</string><string>a2</string> gives {"code": [a1,
                    // a2]}.
                    if ("key".equalsIgnoreCase(tag)) {
                        key = parser.getText();

                    } else if ("string".equalsIgnoreCase(tag)) {
                        // A string before any key is stored under a null key, which HashMap
                        // permits.
                        if (!rootMap.containsKey(key)) {
                            rootMap.put(key, new ArrayList<>());
                        }
                        rootMap.get(key).add(parser.getText());
                    }
                }
                eventType = parser.next();

            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rootMap;
    }
}
