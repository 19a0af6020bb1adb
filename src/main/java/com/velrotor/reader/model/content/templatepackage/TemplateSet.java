/*
 * Loads one template set's qualifiers and rules from its directory, and lets a caller test whether
 * the set applies and how well. The constructor reads the rules file line by line. It sorts lines
 * into a qualifier map and a list of rule lines, which it compiles into a CardsTemplate. matches
 * filters by qualifiers and orientation, and evaluate scores a list of stories.
 */
package com.velrotor.reader.model.content.templatepackage;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.ui.CardsTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One template set of a template package: a directory with the set's templates and, optionally,
 * a "rules" file of "#" comments, "key=value" qualifiers ("orientation=landscape|portrait" among
 * them) and rules in the CardsTemplate syntax. A set without rules file fits any stories with the
 * lowest score, so any set whose rules hold wins over it.
 */
public class TemplateSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String RULES = "rules";
    private static final String ORIENTATION = "orientation";
    /**
     * Matches a whole line of word=non-space-text with optional spaces. For example, " region =
     * north " gives key "region" and value "north", and "region=" gives an empty value. "a=b c"
     * does not match and is treated as a rule.
     */
    private static final Pattern QUALIFIER = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\S*)\\s*");

    private final String mPath;
    private final HashMap<String, String> mQualifiers = new HashMap<String, String>();
    private CardsTemplate mRules;

    public TemplateSet(String path) throws IOException {
        mPath = path;
        File file = new File(path, RULES);
        // Without a rules file, mRules stays null and the qualifier map stays empty, so matches
        // always returns true.
        if (!file.exists()) {
            return;
        }
        List<String> rules = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = QUALIFIER.matcher(line);
                // A repeated key keeps its last value.
                if (matcher.matches()) {
                    mQualifiers.put(matcher.group(1), matcher.group(2));
                } else if (line.trim().length() > 0 && !line.startsWith("#")) {
                    rules.add(line);
                }
            }
            mRules = new CardsTemplate(0, rules.toArray(new String[rules.size()]));
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        } finally {
            reader.close();
        }
    }

    /**
     * The directory of the set's templates.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * True when each qualifier of this set has the same value in qualifiers and, unless
     * orientation is null, this set has no orientation or the same one.
     */
    public boolean matches(HashMap<String, String> qualifiers, String orientation) {
        for (Map.Entry<String, String> entry : mQualifiers.entrySet()) {
            if (ORIENTATION.equals(entry.getKey())) {
                // A null orientation skips this check entirely. For example, a set with
                // orientation=landscape matches "landscape" and null but not "portrait".
                if (orientation != null && !orientation.equals(entry.getValue())) {
                    return false;
                }
            } else if (qualifiers == null || !entry.getValue().equals(qualifiers.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The score of this set's rules for the stories; 0 when it does not fit.
     */
    public float evaluate(List<Article> stories) {
        // Float.MIN_VALUE is the smallest positive float, not a negative one. A set without rules
        // therefore outranks a score of 0 but loses to any larger score.
        return mRules == null ? Float.MIN_VALUE : mRules.evaluate(stories);
    }
}
