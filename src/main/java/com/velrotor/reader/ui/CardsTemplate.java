/*
 * Scores how well a card layout fits a list of articles. The constructor parses each rule string
 * into a Rule, trying the count form first and then the position form, and checks every property
 * name once so that bad rules fail at construction and not while scoring. evaluate then walks the
 * rules in order, testing each against the stories through meets and value, and adds up the
 * weights. A template is built once and then only read, so it can be kept and serialized with its
 * parsed rules.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.model.content.Article;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A layout with rules that score how well it fits a list of stories. Rules:
 * "exactly|atleast|atmost(N, COND) [weight]" on the number of stories meeting COND, and
 * "[optional] [i](COND) [weight]" on the story at index i. COND is "PROP (&lt;|&gt;|=) N"
 * joined by "and", PROP one of priority, images.count, landscapeImages.count, content.length.
 */
public class CardsTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each comparison captures three groups: property name, operator and a signed integer limit.
     */
    private static final String COMPARISON = "([\\w.]+)\\s*([<>=])\\s*(-?\\d+)";
    private static final String CONDITION = "(" + COMPARISON + "(?:\\s+and\\s+" + COMPARISON + ")*)";
    /**
     * The weight group is optional and always the last group of both rule patterns, which lets the
     * constructor read it with groupCount().
     */
    private static final String WEIGHT = "\\s*(\\d+(?:\\.\\d+)?)?\\s*";
    private static final Pattern COUNT_RULE = Pattern.compile(
            "\\s*(exactly|atleast|atmost)\\s*\\(\\s*(\\d+)\\s*,\\s*" + CONDITION + "\\s*\\)" + WEIGHT);
    // The closing parenthesis is optional, as one of CardsTemplateManifest's rules lacks it.
    private static final Pattern POSITION_RULE = Pattern.compile(
            "\\s*(optional)?\\s*\\[(\\d+)\\]\\s*\\(\\s*" + CONDITION + "\\s*\\)?" + WEIGHT);
    private static final Pattern COMPARISON_PATTERN = Pattern.compile(COMPARISON);

    private final int mLayoutResId;
    private final List<Rule> mRules = new ArrayList<Rule>();

    /**
     * @throws IllegalArgumentException on a rule it cannot read
     */
    public CardsTemplate(int layoutResId, String... rules) {
        // NumberFormatException from an oversized number is a subclass of
        // IllegalArgumentException, so it still fits the documented throw.
        mLayoutResId = layoutResId;
        for (String text : rules) {
            Rule rule = new Rule();
            Matcher matcher = COUNT_RULE.matcher(text);
            if (matcher.matches()) {
                rule.count = matcher.group(1);
                rule.number = Integer.parseInt(matcher.group(2));
                rule.condition = matcher.group(3);
            } else {
                matcher = POSITION_RULE.matcher(text);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Invalid rule: " + text);
                }
                rule.optional = matcher.group(1) != null;
                rule.number = Integer.parseInt(matcher.group(2));
                rule.condition = matcher.group(3);
            }
            // Group numbering in both patterns: 1 and 2 are the kind and number, 3 the whole
            // condition, 4 to 9 the comparisons, 10 the weight. A missing weight counts as 1.
            String weight = matcher.group(matcher.groupCount());
            rule.weight = weight == null ? 1f : Float.parseFloat(weight);
            // The condition has already matched CONDITION, so every piece after splitting on "and"
            // matches COMPARISON and c.matches() succeeds; calling value with no story throws for
            // an unknown property here rather than in evaluate.
            for (String comparison : rule.condition.split("\\s+and\\s+")) {
                Matcher c = COMPARISON_PATTERN.matcher(comparison.trim());
                c.matches();
                value(null, c.group(1));
            }
            mRules.add(rule);
        }
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    /**
     * Returns 0 when a count rule or a rule that is not optional fails, otherwise the sum of the
     * weights of the rules that hold.
     */
    public float evaluate(List<Article> stories) {
        // With no rules the score stays 0, the same value as a failing template.
        float score = 0;
        for (Rule rule : mRules) {
            boolean holds;
            if (rule.count != null) {
                int count = 0;
                for (Article story : stories) {
                    if (meets(story, rule.condition)) {
                        count++;
                    }
                }
                // Example: for "atleast(2, images.count > 0) 2" on three stories, two with images,
                // count is 2, so the rule holds and adds 2.
                holds = "exactly".equals(rule.count) ? count == rule.number
                        : "atleast".equals(rule.count) ? count >= rule.number : count <= rule.number;
            } else {
                // An index past the end of the list counts as a failed rule, so "[3](...)" fails
                // on a list of three stories.
                holds = rule.number < stories.size() && meets(stories.get(rule.number), rule.condition);
            }
            if (holds) {
                score += rule.weight;
            } else if (!rule.optional) {
                return 0;
            }
        }
        return score;
    }

    private static boolean meets(Article story, String condition) {
        // All comparisons joined by "and" must hold; the first that fails ends the check.
        for (String comparison : condition.split("\\s+and\\s+")) {
            Matcher c = COMPARISON_PATTERN.matcher(comparison.trim());
            c.matches();
            int value = value(story, c.group(1));
            int limit = Integer.parseInt(c.group(3));
            String operator = c.group(2);
            // Any operator other than ">" and "<" can only be "=" by the pattern, so it falls
            // through to equality.
            if (!(">".equals(operator) ? value > limit : "<".equals(operator) ? value < limit : value == limit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The property's value for the story; with no story it only checks the name.
     */
    private static int value(Article story, String property) {
        if ("priority".equals(property)) {
            return story == null ? 0 : story.getPriority();
        } else if ("images.count".equals(property)) {
            return story == null ? 0 : story.getImages().size();
        } else if ("landscapeImages.count".equals(property)) {
            // A missing landscape image list counts as zero images.
            return story == null || story.getLandscapeImages() == null ? 0 : story.getLandscapeImages().size();
        } else if ("content.length".equals(property)) {
            return story == null ? 0 : story.getContent().length();
        }
        throw new IllegalArgumentException("Unknown property: " + property);
    }

    /**
     * Holds one parsed rule: count is null for a position rule, and number is then the story
     * index, not the count to compare against.
     */
    private static class Rule implements Serializable {
        private static final long serialVersionUID = 1L;
        String count;
        boolean optional;
        int number;
        String condition;
        float weight;
    }
}
