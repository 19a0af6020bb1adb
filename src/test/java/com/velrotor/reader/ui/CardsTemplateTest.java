/*
 * Tests how a layout is chosen for a list of articles. The built-in card template manifest chooses
 * a card layout from the story's priority, text length and image. A template package manifest read
 * from disk chooses a template set from device qualifiers and the rules of each set. Each choice
 * leaves an evaluation score on the manifest, which is read right after the choice. Rule text that
 * cannot be read must be refused, both by the card template constructor and by the manifest
 * loader.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The card templates and the template sets of a template package pick a layout by their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTemplateTest {

    /**
     * Builds a one-article list with the given priority and contentLength characters of text. When
     * asked, it adds one 800 by 600 image, which is wider than it is tall.
     */
    private static List<Article> story(int priority, int contentLength, boolean landscapeImage) {
        List<Image> images = new ArrayList<Image>();
        if (landscapeImage) {
            images.add(new Image(null, "http://localhost/i.jpg", "", "", 800, 600));
        }
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < contentLength; i++) {
            content.append('x');
        }
        return Collections.singletonList(new Article(1, null, 1, "a1", "Title", "", "", "", content.toString(), "", "", "",
                1, "", images, priority, null, "article", -1, null, null, 0));
    }

    @Test
    public void cardsTemplateManifestPicksLayoutByRules() {
        CardsTemplateManifest manifest = new CardsTemplateManifest();
        // The rule without its closing parenthesis still counts
        assertEquals(R.layout.articles_cards_template_medium, manifest.getCardsTemplate(story(10, 500, true)).getLayoutResId());
        // The medium choice above scores 1.5.
        assertEquals(1.5f, manifest.getEvaluation(), 0);
        // Without the image the medium-text layout is chosen, and with only 100 characters of text
        // the small layout is chosen.
        assertEquals(R.layout.articles_cards_template_mediumtext, manifest.getCardsTemplate(story(10, 500, false)).getLayoutResId());
        assertEquals(R.layout.articles_cards_template_small, manifest.getCardsTemplate(story(10, 100, false)).getLayoutResId());
        // An empty list gets no template at all.
        assertNull(manifest.getCardsTemplate(new ArrayList<Article>()));
        try {
            // A rule on colour, a property the rules don't know, is refused when the template is
            // built.
            new CardsTemplate(0, "[0](colour > 1)");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void templateManifestPicksTemplateSet() throws IOException {
        // The manifest is a test resource that lists two template sets, one of them for tablets.
        String path = new File(getClass().getResource("/content/manifest").getFile()).getAbsolutePath();
        TemplateManifest manifest = new TemplateManifest(path, "demo", "11");
        assertEquals(2, manifest.getTemplateSetSize());
        HashMap<String, String> tablet = new HashMap<String, String>();
        tablet.put("device", "tablet");
        // A tablet with a landscape-image story of priority 10 gets the tablet set with score 3,
        // and the same story with priority 9500 scores 7.
        assertTrue(manifest.getTemplateSet(tablet, story(10, 500, true)).getPath().endsWith("tablet"));
        assertEquals(3f, manifest.getEvaluation(), 0);
        assertEquals(7f, evaluation(manifest, tablet, story(9500, 500, true)), 0);
        // Otherwise the set without rules (the blank manifest line) is taken
        assertEquals(Float.MIN_VALUE, evaluation(manifest, tablet, story(10, 500, false)), 0);
        // With no device qualifiers the set without rules is taken too.
        assertEquals(Float.MIN_VALUE, evaluation(manifest, new HashMap<String, String>(), story(10, 500, true)), 0);

        // After a round trip through a parcel, the copy makes the same choice with the same score.
        Parcel parcel = Parcel.obtain();
        manifest.writeToParcel(parcel, 0);
        // The position is rewound so the copy is read from the start of the data written.
        parcel.setDataPosition(0);
        TemplateManifest copy = TemplateManifest.CREATOR.createFromParcel(parcel);
        assertEquals(3f, evaluation(copy, tablet, story(10, 500, true)), 0);

        // A set with a rule that cannot be read
        File set = File.createTempFile("set", "");
        // createTempFile makes a plain file, so it is deleted and made again as a directory with
        // the same unique name.
        set.delete();
        set.mkdir();
        write(new File(set, "rules"), "[0](colour > 1)\n");
        // The manifest sits next to the set and names it on its only line.
        File bad = write(new File(set.getParent(), set.getName() + ".manifest"), set.getName() + "\n");
        try {
            // Loading reads the rules of each set and throws IOException on the rule it cannot
            // parse.
            new TemplateManifest(bad.getAbsolutePath(), "demo", "11");
            fail();
        } catch (IOException expected) {
        }
    }

    private static File write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        // Closing flushes the writer, so the text is on disk before the manifest reads it.
        writer.close();
        return file;
    }

    /**
     * Makes a choice for its side effect only, then returns the score that choice left on the
     * manifest.
     */
    private static float evaluation(TemplateManifest manifest, HashMap<String, String> qualifiers, List<Article> stories) {
        manifest.getTemplateSet(qualifiers, stories);
        return manifest.getEvaluation();
    }
}
