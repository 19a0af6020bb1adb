/*
 * Feeds the XML parsers and the glyph cache with fixture files from the test classpath's content
 * folder or with short inline strings, then checks the model objects they build. The XML parsers
 * read inside their constructors, so malformed input shows up as an IOException from new rather
 * than from a later getter. The glyph cache reads page vector files through Storage. The test
 * therefore marks external storage as mounted and writes its files there. It then checks what
 * loadGlyphsToCache leaves in the memory cache for a good, a partly bad, a bad and a missing file.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;

import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The structure, kiosk, RSS and page vector files read by the app's parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentParsersTest {

    private static InputStream resource(String name) {
        // The leading slash makes the name absolute on the classpath, so it resolves under
        // /content/ rather than relative to this class's package.
        return ContentParsersTest.class.getResourceAsStream("/content/" + name);
    }

    private static InputStream text(String text) {
        // getBytes uses the platform default charset, which is enough for the plain ASCII that the
        // tests pass in.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void structureAndKioskFilesAreRead() throws IOException {
        Edition root = new StructureParser(resource("structure.xml")).getParsedStructure();
        // The parsed root is a container, and the demo folder is its first child, holding two
        // editions.
        Edition demo = root.getEditions().get(0);
        assertEquals("Demo", demo.getName());
        assertEquals(2, demo.getEditions().size());
        assertEquals("12", demo.getEditions().get(1).getFolderId());
        assertEquals("demosouth", demo.getEditions().get(1).getCustomer());
        assertTrue(demo.getEditions().get(1).isImageAdImage());

        List<Provisional> items = new KioskContentParser(resource("kiosk.xml")).getProvisionals();
        assertEquals(2, items.size());
        assertEquals(1002, items.get(0).getCatalog());
        assertEquals("2026-12-14", items.get(0).getPublished());
        assertEquals("http://localhost/demo/1002/p1.jpg", items.get(0).getFrontPage(1).getUrl());
        assertEquals(1, items.get(0).getProducts().size());
        assertEquals(0, items.get(1).getWidth());
        assertEquals("", items.get(1).getEdition());
    }

    @Test
    public void malformedKioskAndStructureFilesFail() {
        try {
            // Each input leaves an element unclosed, so the constructor must throw IOException or
            // fail() ends the test.
            new KioskContentParser(text("<items><item><catalog>1</catalog></items>"));
            fail();
        } catch (IOException expected) {
        }
        try {
            new StructureParser(text("<structure><folder id=\"1\">"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void fullRssFeedIsRead() throws IOException {
        List<FullRSS> items = new FullRSSParser(resource("fullrss.xml")).getFullRSSItems();
        assertEquals(2, items.size());
        FullRSS first = items.get(0);
        assertEquals("rss-2", first.getGUID());
        assertEquals("Harbour bridge opens", first.getTitle());
        assertEquals("News", first.getCategory());
        assertEquals("http://localhost/rss/rss-2.html", first.getSource());
        assertEquals("http://localhost/web/rss-2", first.getUrl());
        assertEquals("<p>The <b>bridge</b> opens</p>", first.getDescription());
        assertEquals("", items.get(1).getImage());

        // A null stream gives an empty list rather than an exception.
        assertTrue(new FullRSSParser(null).getFullRSSItems().isEmpty());
        try {
            new FullRSSParser(text("<fullrss><item><guid>x</guid></fullrss>"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void glyphCacheLoadsPageVectorFile() throws IOException {
        Storage storage = Storage.getInstance();
        // The host mounts no external storage by itself
        ShadowEnvironment.setExternalStorageState(storage.getFile(null), Environment.MEDIA_MOUNTED);
        storage.writeFile(resource("page.vec"), "test/page.vec");
        // The header line x,1 cannot be read, while the single glyph line after it is valid.
        storage.writeFile(text("x,1\nff0000 0 0 M 0 0 L 16 0 L 16 16 Z\n"), "test/badheader.vec");
        // The header is readable, but the glyph uses an X command, and the null asserted below
        // shows that one such glyph drops the whole page.
        storage.writeFile(text("0,0,0,0\nff0000 0 0 M 0 0 X 16 0\n"), "test/badglyph.vec");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cache is obtained through an activity's fragment manager, so a set-up activity is
        // needed even though nothing is shown.
        GlyphCache cache = GlyphCache.getInstance(activity.getFragmentManager(), new GlyphCache.GlyphCacheParams());

        // The memory cache is read right after each load call, so loading has finished by the time
        // the call returns.
        cache.loadGlyphsToCache("test/page.vec");
        List<Glyph> glyphs = cache.getGlyphsFromMemCache("test/page.vec");
        assertEquals(2, glyphs.size());
        assertEquals(Color.RED, glyphs.get(0).paint.getColor());
        assertNull(glyphs.get(0).pathOffset);
        assertEquals(0x80000000, glyphs.get(1).paint.getColor());
        assertEquals(320f, glyphs.get(1).pathOffset.y, 0);
        assertFalse(glyphs.get(0).path.isEmpty());

        // A header that cannot be read is logged and the glyphs are still read
        cache.loadGlyphsToCache("test/badheader.vec");
        assertEquals(1, cache.getGlyphsFromMemCache("test/badheader.vec").size());
        // A glyph that cannot be read leaves the page without glyphs
        cache.loadGlyphsToCache("test/badglyph.vec");
        assertNull(cache.getGlyphsFromMemCache("test/badglyph.vec"));
        // A path that was never written also leaves no entry, so null covers both the unreadable
        // and the missing case.
        cache.loadGlyphsToCache("test/missing.vec");
        assertNull(cache.getGlyphsFromMemCache("test/missing.vec"));
    }
}
