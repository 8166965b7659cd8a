/*
 * Parses column-aligned text into named columns and rows of string values, deriving each column's
 * start offset from whitespace gaps in the header. parse scans the header backwards to find each
 * column's start and name. It then slices every later non-blank line at those offsets.
 * nullifyBlankValues returns a copy whose blank cells are null.
 */
package io.miraria.ext.proc.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

@Value
public class FixedWidthTable {

    /**
     * Builds fresh value lists per entry, so the original table is left unchanged; the column
     * lists are shared with the result.
     */
    public FixedWidthTable nullifyBlankValues() {
        var newEntries = getEntries().stream()
                .map(entry -> {
                    var copy = new ArrayList<>(entry.getValues());
                    for (int i = 0; i < copy.size(); i++) {
                        if (copy.get(i) != null && copy.get(i).isBlank()) {
                            copy.set(i, null);
                        }
                    }
                    return new Entry(copy);
                })
                .toList();
        return new FixedWidthTable(columnIndices, columnNames, newEntries);
    }

    public static FixedWidthTable parse(String command) {
        var columnIndices = new ArrayList<Integer>();
        var columnNames = new ArrayList<String>();

        // Input with no lines makes orElseThrow throw. The header and all rows are padded to the
        // longest line's length, so substring offsets stay in range.
        var split = command.lines().toList();
        var maxLineLength =
                split.stream().mapToInt(String::length).max().orElseThrow();
        var header = split.getFirst();
        header = header + " ".repeat(maxLineLength - header.length());
        // Walk the header backwards, one column at a time
        int start;
        // Trace for header "NAME  PID": end=8 is the last character, so it takes the
        // whitespace-first branch, skips "PID" and lands on start 6 after normalising. The next
        // pass from end=5 skips the gap and "NAME" down to 0, giving indices [0, 6] and names
        // [NAME, PID].
        for (int end = header.length() - 1; end > 0; end = start - 1) {
            // Check if we are looking at a whitespace or a char
            var isGroup = !Character.isWhitespace(header.charAt(end)) && end != header.length() - 1;
            start = end;

            if (isGroup) {
                // Skip chars
                while (start > 0 && !Character.isWhitespace(header.charAt(start--))) {}
                // Skip whitespace
                while (start > 0 && Character.isWhitespace(header.charAt(start--))) {}
            } else {
                // Skip whitespace
                while (start > 0 && Character.isWhitespace(header.charAt(start--))) {}
                // Skip chars
                while (start > 0 && !Character.isWhitespace(header.charAt(start--))) {}
            }

            // Normalize
            if (start > 0) {
                // The scan loops post-decrement past the boundary character, so two is added back
                // to reach the column's first character.
                start += 2;
            }

            var group = header.substring(start, end + 1).strip();
            columnIndices.addFirst(start);
            columnNames.addFirst(group);
        }

        var entries = new ArrayList<Entry>();
        split.stream()
                .skip(1)
                .filter(s -> !s.isBlank())
                .map(s -> s + " ".repeat(maxLineLength - s.length()))
                .forEach(line -> {
                    var lineStart = 0;
                    var values = new ArrayList<String>();
                    for (int i = 0; i < columnIndices.size(); i++) {
                        // Each cell ends one character before the next column's start, and that
                        // character opens the next cell. With indices [0, 6], the row "bash  42 "
                        // splits into "bash " and " 42 ", which strip to bash and 42.
                        var end = i == columnIndices.size() - 1 ? line.length() : columnIndices.get(i + 1) - 1;
                        values.add(line.substring(lineStart, end).strip());
                        lineStart = end;
                    }
                    entries.add(new Entry(values));
                });
        return new FixedWidthTable(columnIndices, columnNames, entries);
    }

    /**
     * Start offsets in ascending order, since addFirst is used while scanning backwards;
     * columnNames and each entry's values line up with them by index.
     */
    private final List<Integer> columnIndices;
    private final List<String> columnNames;
    private final List<Entry> entries;

    @Value
    public static class Entry {

        private final List<String> values;
    }
}
