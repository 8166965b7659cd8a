/*
 * Parses text whose columns are aligned by character position into column start offsets, header
 * names and one list of stripped string values per row. Only the header line decides where columns
 * start; every later line is cut at those offsets. nullifyBlanks returns a copy in which blank
 * cells are null.
 */
package io.miraria.ext.proc.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

@Value
public class FixedWidthTable {

    List<Integer> columnIndices;
    List<String> columnNames;
    List<Entry> entries;

    /**
     * Each value list is copied before blanks are replaced, so the original table keeps its
     * entries.
     */
    public FixedWidthTable nullifyBlanks() {
        var entries = getEntries().stream().map(entry -> {
            var vs = new ArrayList<>(entry.getValues());
            for (int i = 0; i < vs.size(); i++) {
                if (vs.get(i) != null && vs.get(i).isBlank()) {
                    vs.set(i, null);
                }
            }
            return new Entry(vs);
        }).toList();
        return new FixedWidthTable(columnIndices, columnNames, entries);
    }

    public static FixedWidthTable parse(String table) {
        var indices = new ArrayList<Integer>();
        var names = new ArrayList<String>();
        // The input must contain at least one line: getFirst and orElseThrow both throw on empty
        // text.
        var lines = table.lines().toList();
        var headerString = lines.getFirst();
        var longestLine = lines.stream().mapToInt(String::length).max().orElseThrow();
        // The header is padded to the longest line, so the backward walk starts at the right edge
        // of the widest row.
        headerString += " ".repeat(longestLine - headerString.length());
        // Column starts are found by walking the header backwards
        for (var end = headerString.length() - 1; end > 0; ) {
            var special = !Character.isWhitespace(headerString.charAt(end));
            var start = end;
            if (special) {
                while (start > 0 && !Character.isWhitespace(headerString.charAt(start--))) {}
                while (start > 0 && Character.isWhitespace(headerString.charAt(start--))) {}
            } else {
                while (start > 0 && Character.isWhitespace(headerString.charAt(start--))) {}
                while (start > 0 && !Character.isWhitespace(headerString.charAt(start--))) {}
            }
            if (start > 0) {
                start += 2;
            }
            var name = headerString.substring(start, end + 1).strip();
            indices.addFirst(start);
            names.addFirst(name);
            end = start - 1;
        }

        var entries = new ArrayList<Entry>();
        var userLines = lines.subList(1, lines.size());
        for (var line : userLines) {
            var currentStart = 0;
            var values = new ArrayList<String>();
            for (int i = 0; i < indices.size(); i++) {
                // Each cell runs from the previous cut to one before the next column's start, and
                // the last cell takes the rest of the line. A row shorter than a cut point makes
                // substring throw.
                var nextStart = i == indices.size() - 1 ? line.length() : indices.get(i + 1) - 1;
                values.add(line.substring(currentStart, nextStart).strip());
                currentStart = nextStart;
            }
            entries.add(new Entry(values));
        }
        return new FixedWidthTable(indices, names, entries);
    }

    @Value
    public static class Entry {

        List<String> values;
    }
}
