/*
 * Builds a fixed list of card layout templates for the current article column span, then picks the
 * template that scores highest for a given list of articles. The constructor reads an integer
 * resource through Application.getVR() and fills mCardsTemplates from one of three branches that
 * cannot overlap. Each entry pairs a layout resource with rule strings handed to CardsTemplate.
 * getCardsTemplate asks every template to evaluate the same article list, keeps the best one, and
 * stores its score in mEvaluation, which getEvaluation reads back afterwards.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is the only place this class adds templates, so the template set reflects the
 * span resource as read at construction time.
 */
public class CardsTemplateManifest {

    /**
     * Insertion order matters, because getCardsTemplate replaces its current best only on a
     * strictly higher score, so on a tie the template added earlier wins.
     */
    private List<CardsTemplate> mCardsTemplates;
    /**
     * Score of the template returned by the most recent getCardsTemplate call. It is 0 before any
     * call and after a call in which no template scored above 0.
     */
    private float mEvaluation;
    /**
     * Public, static and not final, so it is shared by all instances and can be reassigned. No
     * template built here names a slot past [3], so four indexed slots is the most any of them
     * lists.
     */
    public static int MAX_CARDS_PR_LAYOUT = 4;

    /**
     * All templates are created here in a fixed order, and that order sets the tie-breaking in
     * getCardsTemplate.
     */
    public CardsTemplateManifest() {
        mCardsTemplates = new ArrayList<CardsTemplate>();
        // The three ifs below test >= 3, == 2 and == 1, which cannot overlap, so at most one
        // branch runs. A value of 0 or less adds no templates, and getCardsTemplate then returns
        // null for every input.
        int articleContentSpanCount = Application.getVR().getInteger(R.integer.articles_content_span_count);
        if (articleContentSpanCount >= 3) {
            // Each template takes a layout id followed by rule strings. The first string is a
            // count clause such as exactly(n, ...), and the rest are clauses keyed by slot index
            // like [0](...), some prefixed optional and many ending in a number. Parsing and
            // scoring of these strings happen inside CardsTemplate, not here.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_medium,
                "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "optional [1](content.length < 1000)",
                    "optional [1](priority < 7000)",
                    "[2](landscapeImages.count > 0) 2.0"
            ));
            // Slot [0] has the same clauses as the template above. The landscape-image clause
            // moves from slot [2] to slot [1], and the optional short-content and low-priority
            // clauses move from [1] to [2].
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_medium_small,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count > 0) 2.0",
                    "optional [2](content.length < 1000)",
                    "optional [2](priority < 7000)"
            ));
            // Slots [1] and [2] here both require landscapeImages.count = 0, with one bounded
            // below 3000 characters and the other above 400. The next template swaps those two
            // bounds between the slots.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_mediumtext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length < 3000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_mediumtext_small,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and content.length < 3000)"
            ));
            // Slots [1] to [3] carry one identical clause: no landscape images and content under
            // 1000 characters, tested on three different slots.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_small_small,
                    "exactly(4, priority > 0) 3.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length < 1000)",
                    "[2](landscapeImages.count = 0 and content.length < 1000)",
                    "[3](landscapeImages.count = 0 and content.length < 1000)"
            ));
            // Slot [0] here asks for images.count = 0, content over 1200 and priority above 8000.
            // This is the opposite image condition from slot [0] in the preceding templates.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_small_medium,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count = 0 and priority < 7000)",
                    "optional [1](content.length < 1000)",
                    "[2](landscapeImages.count > 0)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_medium_small,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count > 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2](content.length < 1000)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_mediumtext_small,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2](content.length < 2000)"
            ));
            // Reuses the large_medium_small layout already added above, but with a two-article
            // count clause. The same layout id can therefore appear as several templates that
            // differ only in their rules.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_medium_small,
                    "exactly(2, priority > 0) 2.0",
                    "[0](images.count > 0 and content.length > 1200 and priority > 6000) 1.0",
                    "[1](landscapeImages.count > 0 and content.length > 400 and priority < 8000) 0.5"
            ));

            // 1 story
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_medium,
                    "exactly(1, priority > 0) 1.0",
                    "[0](images.count > 0 and priority > 6000) 1.0"
            ));

            // Like the one-article entry before it, this reuses a layout from the three-article
            // group. The two entries differ in whether slot [0] needs images.count > 0 or
            // images.count = 0.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_mediumtext_small,
                    "exactly(1, priority > 0) 1.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 1.0"
            ));

            // 3 stories
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small_medium_large,
                    "exactly(3, priority > 0) 4.0",
                    "[0](priority < 7000)",
                    "optional [0](landscapeImages.count = 0)",
                    "optional [0](content.length < 1000)",
                    "[1](landscapeImages.count > 0) 2.0",
                    "[2](images.count > 0 and content.length > 400 and priority > 6000) 3.0"
            ));

            // Mirrors the template above with the first two slots swapped: the landscape-image
            // clause sits at [0], and the priority < 7000 clause with its optionals sits at [1].
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_small_large,
                    "exactly(3, priority > 0) 4.0",
                    "[0](landscapeImages.count > 0) 2.0",
                    "[1](priority < 7000)",
                    "optional [1](landscapeImages.count = 0)",
                    "optional [1](content.length < 1000)",
                    "[2](images.count > 0 and content.length > 400 and priority > 6000) 3.0"
            ));

            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small_mediumtext_largetext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](priority < 7000)",
                    "optional [0](landscapeImages.count = 0)",
                    "optional [0](content.length < 1000)",
                    "[1](landscapeImages.count = 0) 2.0",
                    "optional [1](content.length > 1000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 8000) 3.0"
            ));

            // Swaps slots [0] and [1] relative to the template above, keeping the long,
            // high-priority text clause at [2].
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_largetext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](landscapeImages.count = 0) 2.0",
                    "optional [0](content.length > 1000)",
                    "[1](priority < 7000)",
                    "optional [1](landscapeImages.count = 0)",
                    "optional [1](content.length < 1000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 8000) 3.0"
            ));

            // 4 stories
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_small_small_medium,
                    "exactly(4, priority > 0) 3.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count = 0 and content.length < 1000)",
                    "[2](landscapeImages.count = 0 and content.length < 1000)",
                    "[3](landscapeImages.count > 0)"
            ));

            // Slots [1] and [2] each pair a required priority < 8000 clause with an optional
            // short-content clause on the same index, so one slot index can carry several clauses.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_small_medium,
                    "exactly(4, priority > 0) 3.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count = 0 and priority < 8000)",
                    "optional [1] (content.length < 1000)",
                    "[2](landscapeImages.count = 0 and priority < 8000)",
                    "optional [2] (content.length < 1000)",
                    "[3](landscapeImages.count > 0)"
            ));

            // Its count clause ends in 1.0, lower than the 3.0 on each of the other four-article
            // templates above it.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext_small_small,
                    "exactly(4, priority > 0) 1.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and content.length < 2000)",
                    "[3](landscapeImages.count = 0 and content.length < 2000)"
            ));

            // 3 stories
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count > 0)"
            ));

             mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count > 0)"
            ));

            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));

            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_mediumtext_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count > 0)"
            ));

            // Slot [2] here tests only content.length > 400 with no landscape-image condition.
            // Every other slot in this three-article group has one.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count > 0)",
                    "[2](content.length > 400)"
            ));

            // All three slots carry the same clause: priority between 5000 and 8000, text over 400
            // characters and no landscape images.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)",
                    "[1](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)"
            ));

            // 4 stories
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_medium_medium,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length < 2000)",
                    "[1](landscapeImages.count = 0 and content.length < 2000)",
                    "[2](landscapeImages.count > 0) 2.0",
                    "[3](landscapeImages.count > 0) 2.0"
            ));

            // Differs from the template above only in slot [3], which asks for
            // landscapeImages.count = 0 and content.length > 100 instead of landscape images.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_medium_mediumtext,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length < 2000)",
                    "[1](landscapeImages.count = 0 and content.length < 2000)",
                    "[2](landscapeImages.count > 0) 2.0",
                    "[3](landscapeImages.count = 0 and content.length > 100)"
            ));

            // Each slot has a required clause and an optional clause on the same index. The 5000
            // priority threshold is required below it for slots [0] and [1], and optional above it
            // for slots [2] and [3].
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_mediumtext_mediumtext,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and priority < 5000)",
                    "optional [0](content.length < 2000)",
                    "[1](landscapeImages.count = 0 and priority < 5000)",
                    "optional [1](content.length < 2000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)",
                    "optional [2](priority > 5000)",
                    "[3](landscapeImages.count = 0 and content.length > 400)",
                    "optional [3](priority > 5000)"

            ));

            // The only template in this branch with no indexed slot clauses. Its atleast(1, ...)
            // and atmost(4, ...) clauses both use content.length > -1 and end in 0.5. Because it
            // is added last, any tie goes to an earlier template.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_small_mediumtext,
                "atleast(1, content.length > -1) 0.5",
                "atmost(4, content.length > -1) 0.5"
            ));
        }
        // Two-column set: four two-article templates, then two one-article templates that reuse
        // the medium_medium and mediumtext_mediumtext layouts.
        if (articleContentSpanCount == 2) {

            // TWO STORY TEMPLATES
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium,
                "exactly(2, priority > 0) 2.0", "[0](landscapeImages.count > 0)",
                "[1](landscapeImages.count > 0)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium,
                "exactly(2, priority > 0) 2.0",
                "[0](landscapeImages.count = 0)",
                "[1](landscapeImages.count > 0)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_mediumtext,
                "exactly(2, priority > 0) 2.0",
                "[0](landscapeImages.count > 0)",
                "[1](landscapeImages.count = 0)"
            ));
            // Together, the four two-article templates here cover each combination of
            // landscapeImages.count > 0 and = 0 across slots [0] and [1].
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext,
                "exactly(2, priority > 0) 2.0", "[0](landscapeImages.count = 0)",
                "[1](landscapeImages.count = 0)"
            ));

            // ONE STORY TEMPLATES
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium,
                "exactly(1, priority > 0) 2.0", "[0](landscapeImages.count > 0)"
            ));
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext,
                "exactly(1, priority > 0) 2.0", "[0](landscapeImages.count = 0)"
            ));
        }
        // Single-column set: each template has a one-article count clause using content.length >
        // -1 instead of priority > 0. The three differ in their slot [0] clause and in the number
        // ending the count clause.
        if (articleContentSpanCount == 1) {
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext,
                "exactly(1, content.length > -1) 2.0",
                "[0](landscapeImages.count = 0 and content.length > 400)"
            ));
            // Its count clause ends in 0.5, lower than the 2.0 on the templates on either side.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_medium,
                "exactly(1, content.length > -1) 0.5",
                "[0](landscapeImages.count > 0"
            ));
            // Uses content.length < 401 where the mediumtext entry uses > 400. Read as ordinary
            // comparisons on whole numbers, a length of 400 meets only this clause and 401 meets
            // only the other.
            mCardsTemplates.add(new CardsTemplate(R.layout.articles_cards_template_small,
                "exactly(1, content.length > -1) 2.0",
                "[0](landscapeImages.count = 0 and content.length < 401)"
            ));
        }
    }

    /**
     * Counts the templates built for the current span. It is 0 when the span resource is 0 or
     * negative, since no branch adds any then.
     */
    public int getCardsTemplateCount() {
        return mCardsTemplates.size();
    }

    /**
     * Returns the internal list itself, so adding or removing through it changes what
     * getCardsTemplate scans.
     */
    public List<CardsTemplate> getCardsTemplates() {
        return mCardsTemplates;
    }

    /**
     * Picks the template whose evaluate result is highest for this article list. For example,
     * scores of 1.5, 3.0 and 3.0 in list order select the second template and set mEvaluation to
     * 3.0. If every score is 0 or below, it returns null and mEvaluation stays 0.
     */
    public CardsTemplate getCardsTemplate(List<Article> stories) {
        // Reset on each call so that the previous call's best score cannot block this call's
        // templates.
        mEvaluation = 0;
        CardsTemplate match = null;
        // Every template is evaluated against the same list, even after a high score is found;
        // there is no early exit.
        for (CardsTemplate cardsTemplate : mCardsTemplates) {
            float evaluation = cardsTemplate.evaluate(stories);
            // The comparison is strictly greater, so a template must score above 0 to be chosen,
            // and a later equal score never replaces an earlier one.
            if (evaluation > mEvaluation) {
                mEvaluation = evaluation;
                match = cardsTemplate;
            }
        }
        return match;
    }

    /**
     * Meaningful only after getCardsTemplate, and it reflects the latest call. Read it before
     * calling getCardsTemplate again for another list.
     */
    public float getEvaluation() {
        return mEvaluation;
    }
}
