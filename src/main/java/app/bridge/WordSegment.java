/*
 * Immutable value for one timed word of a word-by-word lyric line: its start and duration in
 * milliseconds and its text. Equality and hashing cover all three fields, so two segments with the
 * same values are equal.
 */
package app.bridge;

import java.util.Objects;

public final class WordSegment {
    public final int durationMs;
    public final int startMs;
    public final String text;

    public WordSegment(int startMs, int durationMs, String text) {
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WordSegment)) {
            return false;
        }
        WordSegment wordSegment = (WordSegment) other;
        return this.startMs == wordSegment.startMs && this.durationMs == wordSegment.durationMs && Objects.equals(this.text, wordSegment.text);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination of start, duration and text. text must be non-null
        // here, even though equals accepts null text.
        return (((Integer.hashCode(this.startMs) * 31) + Integer.hashCode(this.durationMs)) * 31) + this.text.hashCode();
    }

    @Override
    public final String toString() {
        return "WordSegment(startMs=" + this.startMs + ", durationMs=" + this.durationMs + ", text=" + this.text + ")";
    }
}
