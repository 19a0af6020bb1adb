/*
 * Parses an RSS stream into FullRSS items at construction. While inside an item, the handler
 * collects each child element's trimmed text into a map keyed by element name. When the item
 * closes, it builds one FullRSS from that map.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a full RSS feed: &lt;item&gt; elements holding guid, title, category, source, url,
 * published, description and image. A null stream gives no items.
 */
public class FullRSSParser extends AbstractParser {

    private static final String ITEM = "item";

    private final List<FullRSS> mItems = new ArrayList<FullRSS>();

    public FullRSSParser(InputStream inputStream) throws IOException {
        handler = new DefaultHandler() {
            private Map<String, String> mFields;
            private final StringBuilder mText = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Cleared at every start, so the text seen at an end is only the element's own
                // text after its last child.
                mText.setLength(0);
                if (ITEM.equals(localName)) {
                    mFields = new HashMap<String, String>();
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                mText.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Elements outside an item, such as the channel's own title or link, are ignored.
                if (mFields == null) {
                    return;
                }
                if (ITEM.equals(localName)) {
                    // Fields missing from the item come through as null, and a repeated child
                    // keeps its last value.
                    mItems.add(new FullRSS(mFields.get(FullRSS.GUID), mFields.get(RSSItem.TITLE),
                            mFields.get(FullRSS.CATEGORY), mFields.get(FullRSS.SOURCE), mFields.get(RSSItem.URL),
                            mFields.get(RSSItem.PUBLISHED), mFields.get(FullRSS.DESCRIPTION), mFields.get(FullRSS.IMAGE)));
                    // Reset so that elements after this item and before the next one are ignored.
                    mFields = null;
                } else {
                    mFields.put(localName, mText.toString().trim());
                }
            }
        };
        // Parsing runs in the constructor after the handler is set, so the items are ready when
        // construction returns.
        parse(inputStream);
    }

    /**
     * The items in feed order; never null.
     */
    public List<FullRSS> getFullRSSItems() {
        return mItems;
    }
}
