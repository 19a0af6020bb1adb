/*
 * Checks how SpreadHelper groups pages into spreads. In portrait each page is its own spread. In
 * landscape, pages pair within each section, and a section's first page and any unpaired last page
 * stand alone. A catalog without sections counts as one section.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpreadHelperTest {

    /**
     * Renders the spreads as "left" or "left+right", separated by spaces; a rightPage of 0 or less
     * counts as no right page.
     */
    private static String layout(SpreadHelper helper) {
        StringBuilder sb = new StringBuilder();
        for (Spread spread : helper.getSpreads()) {
            sb.append(spread.pages.leftPage).append(spread.pages.rightPage > 0 ? "+" + spread.pages.rightPage : "").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void landscapePairsPagesWithinSectionsAndPortraitShowsOnePage() {
        // A section of six pages (even inner count), one of three (odd last page), one of one
        List<Section> sections = Arrays.asList(new Section(null, 1, 6, 0, 0, "A"),
                new Section(null, 7, 9, 0, 0, "B"), new Section(null, 10, 10, 0, 0, "C"));
        SpreadHelper helper = new SpreadHelper(sections, null);
        assertEquals("1 2 3 4 5 6 7 8 9 10", layout(helper));
        // Spread indexes start at 0, so page 9 is spread 8 in portrait; a page past the last gives
        // -1.
        assertEquals(8, helper.getSpreadForPage(9));
        assertEquals(-1, helper.getSpreadForPage(11));

        helper.setForceLandscape(true);
        assertEquals("1 2+3 4+5 6 7 8+9 10", layout(helper));
        // The spreads now run 1, 2+3, 4+5, 6, 7, 8+9, 10, so page 9 is in spread 5.
        assertEquals(5, helper.getSpreadForPage(9));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeACatalogWithoutSectionsIsOneSection() {
        Catalog catalog = new Catalog(-1, "demo", "", "2026-12-12", 1001, 4, 1, 0, 1024, 768, "Demo", "1", false, false, null, null, "");
        SpreadHelper helper = new SpreadHelper(new ArrayList<Section>(), catalog);
        assertEquals("1 2+3 4", layout(helper));
    }
}
