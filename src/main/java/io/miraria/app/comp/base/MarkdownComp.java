/*
 * Turns a markdown string into a scrollable vertical box of JavaFX nodes. createBase applies the
 * optional transformation and then hands the text to parseBlocks. parseBlocks walks the text line
 * by line, buffers paragraph lines, and emits a node whenever a fence, heading, list item, quote,
 * rule or blank line ends the current paragraph. inline then splits each block's text into styled
 * Text runs using one regex. Blocks are never nested inside each other.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Renders markdown text as plain JavaFX nodes: headings, paragraphs, list items, quotes and code blocks,
 * with bold, italic, inline code and link text inside a line.
 */
public class MarkdownComp extends RegionBuilder<Region> {

    /**
     * At each position the alternatives are tried left to right, so "**" matches as bold before
     * "*" can match as italic. Group 2 and group 4 are bold, groups 6 and 8 are italic, group 10
     * is code, group 12 is link text and group 13 is the link target. The lazy bodies stop at the
     * first closing marker, so "**a** and **b**" gives two bold runs.
     */
    private static final Pattern INLINE = Pattern.compile(
            "(\\*\\*(.+?)\\*\\*)|(__(.+?)__)|(\\*(.+?)\\*)|(_(.+?)_)|(`(.+?)`)|(\\[(.+?)]\\((.+?)\\))");

    private final String markdown;
    private final UnaryOperator<String> transformation;
    private final boolean bodyPadding;

    public MarkdownComp(String markdown, UnaryOperator<String> transformation, boolean bodyPadding) {
        this.markdown = markdown;
        this.transformation = transformation;
        this.bodyPadding = bodyPadding;
    }

    @Override
    protected Region createBase() {
        // A null markdown string renders as an empty box.
        var text = markdown != null ? markdown : "";
        if (transformation != null) {
            text = transformation.apply(text);
        }

        var box = new VBox();
        box.setSpacing(8);
        box.getStyleClass().add("markdown-body");
        if (bodyPadding) {
            box.getStyleClass().add("padded");
            box.setStyle("-fx-padding: 10;");
        }
        for (var block : parseBlocks(text)) {
            box.getChildren().add(block);
        }

        var scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("markdown-comp");
        return scroll;
    }

    private static List<Region> parseBlocks(String text) {
        var blocks = new ArrayList<Region>();
        // CRLF line endings are normalized first, and the -1 limit keeps trailing empty lines
        // instead of dropping them.
        var lines = text.replace("\r\n", "\n").split("\n", -1);
        var paragraph = new StringBuilder();
        var hardBreak = false;
        // code is null outside a fence and collects raw lines inside one. Its nullness decides
        // whether a line is parsed or copied.
        var code = (StringBuilder) null;
        for (var line : lines) {
            // A fence line opens or closes a code block. Any text after the backticks, such as a
            // language name, is dropped.
            if (line.strip().startsWith("```")) {
                if (code == null) {
                    flushParagraph(paragraph, blocks);
                    code = new StringBuilder();
                } else {
                    var label = new Label(code.toString().stripTrailing());
                    label.getStyleClass().add("code-block");
                    label.setStyle("-fx-font-family: monospace;");
                    label.setWrapText(true);
                    blocks.add(label);
                    code = null;
                }
                continue;
            }
            if (code != null) {
                // Lines inside a fence are kept verbatim, including their indentation and any
                // markdown markers.
                code.append(line).append("\n");
                continue;
            }

            var stripped = line.strip();
            if (stripped.isEmpty()) {
                flushParagraph(paragraph, blocks);
                continue;
            }

            if (stripped.startsWith("#")) {
                flushParagraph(paragraph, blocks);
                // level counts the leading '#' characters, and no space is needed after them. "###
                // Title" gives text "Title", class h3 and size 1.25em. Seven hashes give class h6
                // and size 1.1em.
                var level = 0;
                while (level < stripped.length() && stripped.charAt(level) == '#') {
                    level++;
                }
                var flow = inline(stripped.substring(level).strip());
                flow.getStyleClass().addAll("heading", "h" + Math.min(level, 6));
                var size = switch (level) {
                    case 1 -> 1.8;
                    case 2 -> 1.5;
                    case 3 -> 1.25;
                    default -> 1.1;
                };
                // The weight and size are appended to each run's existing style, so italic or
                // monospace runs keep their own style and also become bold and larger.
                flow.getChildren().forEach(n -> n.setStyle(n.getStyle() + "-fx-font-weight: bold; -fx-font-size: " + size + "em;"));
                blocks.add(flow);
                continue;
            }

            // A list item is one of "-", "*" or "+", or digits followed by "." or ")", and then
            // whitespace. "2) item" gets the marker "2) ", while "- item" gets a bullet. Headings
            // are checked first, so a line starting with "#" never reaches this test.
            if (stripped.matches("^([-*+]|\\d+[.)])\\s+.*")) {
                flushParagraph(paragraph, blocks);
                var ordered = Character.isDigit(stripped.charAt(0));
                var parts = stripped.split("\\s+", 2);
                var marker = ordered ? parts[0] + " " : "\u2022 ";
                var content = parts[1].strip();
                var flow = inline(content);
                flow.getChildren().addFirst(new Text(marker));
                flow.getStyleClass().add("list-item");
                // The indent is measured on the raw line: the padding is 10 plus 5 per leading
                // whitespace character, so two spaces give 20.
                var indent = line.length() - line.stripLeading().length();
                flow.setStyle("-fx-padding: 0 0 0 " + (10 + indent * 5) + ";");
                blocks.add(flow);
                continue;
            }

            if (stripped.startsWith(">")) {
                flushParagraph(paragraph, blocks);
                var flow = inline(stripped.substring(1).strip());
                flow.getStyleClass().add("quote");
                flow.setStyle("-fx-padding: 0 0 0 12; -fx-border-color: transparent transparent transparent gray; -fx-border-width: 0 0 0 3;");
                blocks.add(flow);
                continue;
            }

            // A rule is three or more of the same character alone on the line. A single "-"
            // followed by a space was already taken as a list item above.
            if (stripped.matches("^(-{3,}|\\*{3,}|_{3,})$")) {
                flushParagraph(paragraph, blocks);
                blocks.add(new Separator());
                continue;
            }

            if (!paragraph.isEmpty()) {
                // Paragraph lines are joined with a space, or with a newline when the previous raw
                // line ended in two spaces. So "a  " followed by "b" gives "a\nb".
                paragraph.append(hardBreak ? "\n" : " ");
            }
            paragraph.append(stripped);
            hardBreak = line.endsWith("  ");
        }

        // A fence that is never closed still emits its collected lines as a code block.
        if (code != null) {
            var label = new Label(code.toString().stripTrailing());
            label.getStyleClass().add("code-block");
            blocks.add(label);
        }
        // This final flush emits a paragraph that runs to the end of the text without a following
        // blank line.
        flushParagraph(paragraph, blocks);
        return blocks;
    }

    /**
     * Does nothing on an empty buffer, so it can be called before every block. Clearing the buffer
     * afterwards keeps text from repeating into the next paragraph.
     */
    private static void flushParagraph(StringBuilder paragraph, List<Region> blocks) {
        if (paragraph.isEmpty()) {
            return;
        }
        var flow = inline(paragraph.toString());
        flow.getStyleClass().add("paragraph");
        blocks.add(flow);
        paragraph.setLength(0);
    }

    private static TextFlow inline(String line) {
        var flow = new TextFlow();
        var matcher = INLINE.matcher(line);
        var last = 0;
        // Text between matches becomes plain runs: "see `x` now" gives "see ", the code run "x",
        // and " now".
        while (matcher.find()) {
            if (matcher.start() > last) {
                flow.getChildren().add(new Text(line.substring(last, matcher.start())));
            }

            Text t;
            if (matcher.group(2) != null || matcher.group(4) != null) {
                t = new Text(matcher.group(2) != null ? matcher.group(2) : matcher.group(4));
                t.setStyle("-fx-font-weight: bold;");
            } else if (matcher.group(6) != null || matcher.group(8) != null) {
                t = new Text(matcher.group(6) != null ? matcher.group(6) : matcher.group(8));
                t.setStyle("-fx-font-style: italic;");
            } else if (matcher.group(10) != null) {
                t = new Text(matcher.group(10));
                t.setStyle("-fx-font-family: monospace;");
                t.getStyleClass().add("code");
            } else {
                // For a link only the text is shown, underlined. The target is stored as
                // accessible help, and no click handler is attached.
                t = new Text(matcher.group(12));
                t.getStyleClass().add("link");
                t.setUnderline(true);
                var url = matcher.group(13);
                t.setAccessibleHelp(url);
            }
            flow.getChildren().add(t);
            last = matcher.end();
        }
        if (last < line.length()) {
            flow.getChildren().add(new Text(line.substring(last)));
        }
        return flow;
    }
}
