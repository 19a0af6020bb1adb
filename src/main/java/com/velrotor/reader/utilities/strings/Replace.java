/*
 * Fills named placeholders such as "[USER_NAME]" in a string resource or CharSequence while
 * keeping the pattern's spans. The constructor scans the pattern once into a linked chain of text,
 * key and escaped-bracket tokens and records every key it sees. replace calls store values, each
 * checked against those keys. format copies the pattern into a SpannableStringBuilder and lets
 * each token edit its own range in order. A written "[[" yields a literal "[", while a "["
 * followed by anything other than "[" or an uppercase letter is rejected as soon as the pattern is
 * built.
 */
package com.velrotor.reader.utilities.strings;

import android.support.annotation.StringRes;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.velrotor.reader.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Replace {
    /**
     * Sentinel that consume and lookahead return once they pass the end of the pattern.
     */
    private static final int EOF = 0;

    /**
     * Every key found in the pattern; replace rejects other keys, and format requires a value for
     * each of these.
     */
    private final Set<String> keys = new HashSet<>();

    /**
     * Scanner cursor: curChar is the character at curCharIndex, or EOF once the index reaches the
     * pattern length.
     */
    private char curChar;
    private int curCharIndex;
    private final CharSequence pattern;

    /**
     * First token of the chain; it stays null for an empty pattern, so format then returns a plain
     * copy.
     */
    private Token head;

    private final Map<String, CharSequence> keysToValues = new HashMap<>();


    private Replace(final CharSequence pattern) {
        // An empty pattern starts at EOF, so the loop below ends at once with no tokens.
        curChar =  (pattern.length() > 0) ? pattern.charAt(0) : EOF;
        this.pattern = pattern;

        Token prev = null;
        // Each token links itself after prev in its constructor, so this loop only has to track
        // head and the last token.
        while(true) {
            Token next = token(prev);
            if(next == null) break;
            if(head == null) head = next;
            prev = next;
        }
    }

    public static Replace in(final @StringRes int patternResourceId){
        final CharSequence pattern = Application.getVR().getText(patternResourceId);
        return in(pattern);
    }

    public static Replace in(final CharSequence pattern){
        return new Replace(pattern);
    }

    /**
     * Values are stored by key, so repeating a key overwrites the earlier value, and every
     * occurrence of that key gets the same value. Clearing formatted forces the next format call
     * to rebuild.
     */
    public Replace replace(final String key, final CharSequence value){
        if(!keys.contains(key))
            throw new IllegalArgumentException("Invalid key: " + key);
        if (value == null)
            throw new IllegalArgumentException("Null value for '" + key + "'");
        keysToValues.put(key, value);
        formatted = null;
        return this;
    }

    public Replace replace(final String key, final int value) {
        return replace(key, Integer.toString(value));
    }

    /**
     * Unlike replace, an unknown key is ignored, so one call chain can serve patterns that omit
     * some keys; a null value for a known key still throws.
     */
    public Replace replaceOptional(final String key, final CharSequence value) {
        return keys.contains(key) ? replace(key, value) : this;
    }

    public Replace replaceOptional(final String key, final int value) {
        return keys.contains(key) ? replace(key, value) : this;
    }

    private CharSequence formatted = null;

    public CharSequence format(){
        // Only format if any changes were made (or it's the first time).
        if(formatted == null) {
            // The exception lists the keys without values; e.g. a pattern with NAME and COUNT that
            // was given only NAME reports [COUNT].
            if(!keysToValues.keySet().containsAll(keys)) {
                final Set<String> missingKeys = new HashSet<>(keys);
                missingKeys.removeAll(keysToValues.keySet());
                throw new IllegalArgumentException("Missing keys: " + missingKeys);
            }
            // Each rebuild starts from the original pattern rather than the last result, so
            // earlier values never carry over.
            final SpannableStringBuilder sb = new SpannableStringBuilder(pattern);
            // Tokens expand from head to tail, so when a token computes its start, every earlier
            // key token already holds its value. Example: for "Hi [NAME], [[x" with NAME = "Bo",
            // indexes 3 to 9 become "Bo", giving "Hi Bo, [[x". The bracket token then starts at 3
            // + 2 + 2 = 7 and turns "[[" into "[", giving "Hi Bo, [x".
            for(Token t = head; t != null; t = t.next)
                t.expand(sb, keysToValues);
            formatted = sb;
        }
        return formatted;
    }

    public void into(final TextView textView) {
        if(textView == null) throw new IllegalArgumentException("TextView must not be null.");
        textView.setText(format());
    }

    @Override public String toString() {
        return pattern.toString();
    }

    private Token token(final Token prev) {
        final Token token;
        // "[[" is an escape, "[" followed by an uppercase letter starts a key, and anything else
        // begins a text run that lasts up to the next "[".
        if(curChar == EOF) {
            token = null;
        } else if(curChar == '[') {
            final char nextChar = lookahead();
            if (nextChar == '[') {
                token = leftSquareBracket(prev);
            } else if(nextChar >= 'A' && nextChar <= 'Z') {
                token = replaceOptional(prev);
            } else {
                // A "[" at the very end sees EOF as its lookahead and also ends up here.
                throw new IllegalArgumentException("Unexpected character '" + nextChar + "'; expected key.");
            }
        } else {
            token = text(prev);
        }
        return token;
    }

    private KeyToken replaceOptional(final Token prev) {
        final StringBuilder sb = new StringBuilder();

        consume(); // Consume '['.

        // After the uppercase first letter checked in token, a key continues with uppercase
        // letters or underscores; any other character ends it and then fails the ']' check, e.g.
        // "[A1]".
        while((curChar >= 'A' && curChar <= 'Z') || curChar == '_') {
            sb.append(curChar); // Only append legal key characters.
            consume();
        }

        if (curChar != ']') throw new IllegalArgumentException("Missing closing brace: ]");

        consume(); // Consume ']'.

        if(sb.length() == 0) throw new IllegalArgumentException("Empty key: []");

        final String key = sb.toString();
        keys.add(key);
        return new KeyToken(prev, key);
    }

    private TextToken text(final Token prev) {
        final int startIndex = curCharIndex;
        while (curChar != '[' && curChar != EOF) consume();
        // Only the length is kept, since the text itself stays in the builder copied from the
        // pattern.
        return new TextToken(prev, curCharIndex - startIndex);
    }

    private LeftSquareBracketToken leftSquareBracket(final Token prev) {
        consume(); // Consume current bracket (will be '[').
        consume(); // Consume second bracket.
        return new LeftSquareBracketToken(prev);
    }

    private char lookahead() {
        // Returns EOF when curCharIndex is already the last index.
        return curCharIndex < pattern.length()-1 ? pattern.charAt(curCharIndex+1) : EOF;
    }

    private void consume() {
        // The index is incremented first, and reaching the pattern length turns curChar into EOF.
        curChar = ++curCharIndex == pattern.length() ? EOF : pattern.charAt(curCharIndex);
    }


    /**
     * Tokens form a doubly linked list in pattern order, and each constructor appends its token
     * after prev.
     */
    private static abstract class Token {
        private final Token prev;
        private Token next;

        protected Token(final Token prev) {
            this.prev = prev;
            if(prev != null) prev.next = this;
        }

        abstract int getFormattedLength();

        final int getFormattedStart() {
            // The start in the formatted output is the recursive sum of all earlier tokens'
            // formatted lengths, so it is only valid during expand, once those tokens have
            // expanded.
            return prev == null ? 0 : prev.getFormattedStart() + prev.getFormattedLength();
        }

        abstract void expand(SpannableStringBuilder formattedText, Map<String, CharSequence> keysToValues);
    }

    private static class TextToken extends Token {
        private final int textLength;

        TextToken(final Token prev, final int textLength) {
            super(prev);
            this.textLength = textLength;
        }

        @Override int getFormattedLength() {
            return textLength;
        }

        /**
         * The text already sits at its final place in the builder, so nothing is changed.
         */
        @Override void expand(final SpannableStringBuilder formattedText, final Map<String, CharSequence> keysToValues) {}
    }

    private static class KeyToken extends Token {
        private final String key;
        private CharSequence value;

        KeyToken(final Token prev, final String key) {
            super(prev);
            this.key = key;
        }

        @Override int getFormattedLength() {
            // value is set only by expand, so this must not be called before this token has
            // expanded.
            return value.length();
        }

        @Override void expand(final SpannableStringBuilder formattedText, final Map<String, CharSequence> keysToValues) {
            value = keysToValues.get(key);
            final int replaceFrom = getFormattedStart();
            // The replaced span covers the key plus its two brackets, e.g. 6 characters for
            // "[NAME]".
            final int replaceTo = replaceFrom + key.length() + "[]".length(); // +2 for [].
            formattedText.replace(replaceFrom, replaceTo, value);
        }
    }

    private static class LeftSquareBracketToken extends Token {
        LeftSquareBracketToken(final Token prev) {
            super(prev);
        }

        @Override int getFormattedLength() {
            // An escaped "[[" takes up one character after expansion.
            return "[".length();
        }

        @Override void expand(SpannableStringBuilder formattedText, Map<String,CharSequence> keysToValues) {
            final int start = getFormattedStart();
            formattedText.replace(start, start + "[[".length(), "[");
        }
    }
}
