/*
 * Turns an HTML news fragment into JavaFX nodes by parsing it with jsoup and walking the body
 * through a Renderer. renderContainer routes each child either to renderBlock, which builds its
 * own node, or into an open TextFlow through renderInline and renderInlineChildren. Formatting
 * travels down the tree as copied InlineStyle objects that become inline CSS on each Text. Images
 * load in the background behind a placeholder, and their width is bound to the width of the root
 * VBox. If anything throws during rendering, the partial output is replaced by the fragment's
 * plain text.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.config.LauncherConstants;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a news body (an HTML fragment of paragraphs, possibly with
 * headings/lists/links/images) into a stack of JavaFX nodes.
 *
 * <p>Block elements become their own nodes in the container; top-level text
 * and inline elements between blocks accumulate into a shared
 * {@code TextFlow} so line-breaking continues across them.
 */
public final class HtmlRenderer {

    private static final Logger log = LoggerFactory.getLogger(HtmlRenderer.class);

    /**
     * Text colour used by toCss when no explicit colour is set: translucent white for body text,
     * opaque white for headings.
     */
    private static final String DEFAULT_FILL = "rgba(255,255,255,0.9)";
    private static final String HEADING_FILL = "#ffffff";

    /**
     * Only static entry points are used, so no instances are created.
     */
    private HtmlRenderer() {}

    /** {@code #rrggbb}, or {@code rgba(r,g,b,a)} when translucent. */
    private static String toWeb(Color c) {
        // Channels are scaled from 0..1 to 0..255 and rounded, e.g. a red of 0.5 gives 127.5 and
        // then 128.
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        // Opacity below 0.999 keeps the alpha, e.g. Color.rgb(255,255,255,0.85) gives
        // rgba(255,255,255,0.850); Locale.ROOT keeps the decimal point a dot, as CSS requires.
        if (c.getOpacity() < 0.999) {
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", r, g, b, c.getOpacity());
        }
        // The opaque form drops alpha, e.g. Color.WHITE gives #ffffff.
        return String.format("#%02x%02x%02x", r, g, b);
    }

    // ------------------------------------------------------------------
    // Inline-style accumulator (drives formatting of spans inside TextFlow)
    // ------------------------------------------------------------------

    private static final class InlineStyle {
        /**
         * Mutable formatting state; each styled inline element works on a copy, so its changes
         * reach only its own subtree. Paragraph text defaults to 16px.
         */
        double size = 16.0;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        Color color;        // null = inherit (default fill)
        boolean heading;    // controls the computed default fill in toCss()

        static InlineStyle paragraph() { return new InlineStyle(); }

        /**
         * Headings are bold and, unless a colour is set, use HEADING_FILL.
         */
        static InlineStyle heading(double size) {
            InlineStyle s = new InlineStyle();
            s.size = size;
            s.bold = true;
            s.heading = true;
            return s;
        }

        /**
         * Field-by-field copy used before any modification in renderInline, so a field added to
         * the class must also be copied here.
         */
        InlineStyle copy() {
            InlineStyle s = new InlineStyle();
            s.size = size;
            s.bold = bold;
            s.italic = italic;
            s.underline = underline;
            s.strike = strike;
            s.color = color;
            s.heading = heading;
            return s;
        }

        /**
         * Builds the style string for one Text, e.g. heading(21) gives "-fx-font-size:
         * 21.0px;-fx-fill: #ffffff;-fx-font-weight: bold;".
         */
        String toCss() {
            StringBuilder sb = new StringBuilder();
            sb.append("-fx-font-size: ").append(size).append("px;");
            sb.append("-fx-fill: ").append(
                    color != null ? toWeb(color) : (heading ? HEADING_FILL : DEFAULT_FILL)
            ).append(';');
            if (bold) sb.append("-fx-font-weight: bold;");
            if (italic) sb.append("-fx-font-style: italic;");
            if (underline) sb.append("-fx-underline: true;");
            if (strike) sb.append("-fx-strikethrough: true;");
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------
    // Public entry
    // ------------------------------------------------------------------

    /** Parses {@code html} into a width-tracking {@code VBox} of text blocks,
     *  headings and images. Empty/blank input yields an empty container. */
    public static VBox render(String html) {
        // A spacing of 10 separates consecutive blocks; the container is returned even when
        // nothing is rendered.
        VBox root = new VBox(10);
        root.getStyleClass().add("news-content");
        if (html == null || html.isBlank()) return root;
        try {
            // The fragment is wrapped in a body element, so doc.body() holds its top-level nodes.
            Document doc = Jsoup.parseBodyFragment(html);
            new Renderer(root).renderContainer(
                    doc.body(), root, TextAlignment.LEFT, InlineStyle.paragraph());
        } catch (Exception e) {
            // Fall back to the plain text so the body is never left blank.
            log.warn("Failed to render news HTML, falling back to plain text: {}", e.getMessage());
            // Nodes added before the exception are discarded so the fallback text does not sit
            // below half-rendered content.
            root.getChildren().clear();
            // Parsing again and taking text() strips every tag and collapses whitespace.
            TextFlow tf = new TextFlow(new Text(Jsoup.parse(html).text()));
            tf.getStyleClass().add("news-p");
            root.getChildren().add(tf);
        }
        return root;
    }

    // ------------------------------------------------------------------
    // Renderer
    // ------------------------------------------------------------------

    private static final class Renderer {

        /**
         * Kept so every image, including one nested in a blockquote, sizes itself against the
         * outermost container's width.
         */
        private final VBox root;

        Renderer(VBox root) {
            this.root = root;
        }

        /**
         * Walks {@code parent}'s children, rendering block elements directly
         * into {@code container} and accumulating top-level text plus inline
         * elements into a shared current body-flow so TextFlow line-breaking
         * continues across them. Anything occurring after a block starts a
         * fresh flow below it.
         */
        void renderContainer(Element parent, VBox container, TextAlignment align, InlineStyle base) {
            // A one-element array acts as a mutable holder, so ensureFlow can open a flow that
            // this loop then reuses; null means no flow is open.
            TextFlow[] pending = {null};
            for (Node node : parent.childNodes()) {
                if (node instanceof TextNode tn) {
                    // getWholeText keeps the original whitespace, which the blank checks below
                    // depend on.
                    String text = tn.getWholeText();
                    // Whitespace-only text is dropped while no flow is open, so indentation between
                    // blocks never creates an empty flow. Between inline elements it stays one
                    // space, so the words around it are not glued together.
                    if (text.isBlank() && pending[0] == null) continue;
                    addSegment(ensureFlow(pending, container, align, "news-p"), text.isBlank() ? " " : text, base);
                    continue;
                }
                // Nodes that are neither text nor elements, such as HTML comments, are ignored.
                if (node instanceof Element el) {
                    if (isBlock(el.tagName())) {
                        pending[0] = null;  // blocks wall off all surrounding inline text
                        // The block goes into the container after the flow just closed, so
                        // document order is kept; following text opens a new flow below it.
                        renderBlock(el, container);
                    } else {
                        renderInline(el, ensureFlow(pending, container, align, "news-p"), base);
                    }
                }
            }
        }

        /** The current shared body-flow, lazily created on first inline
         *  content so blank gaps between blocks don't produce empty flows. */
        private TextFlow ensureFlow(TextFlow[] pending, VBox container,
                                    TextAlignment align, String styleClass) {
            // The flow is created and added together, so its place in the container is where the
            // inline run began.
            if (pending[0] == null) {
                pending[0] = newFlow(styleClass, align);
                container.getChildren().add(pending[0]);
            }
            return pending[0];
        }

        private void renderBlock(Element el, VBox container) {
            switch (el.tagName()) {
                // jsoup's HTML parser lowercases tag names, so these cases match any spelling used
                // in the source.
                case "p", "div" -> {
                    // A paragraph that is exactly one image (optionally
                    // with breaks around it) renders as a block image.
                    Element img = soleImage(el);
                    if (img != null) {
                        image(img, container);
                    } else if (!isBlankParagraph(el)) {
                        paragraph(el, container, "news-p", InlineStyle.paragraph());
                    }
                }
                // h1 and h2 share one size and style class.
                case "h1", "h2" -> paragraph(el, container, "news-h2", InlineStyle.heading(26));
                case "h3" -> paragraph(el, container, "news-h3", InlineStyle.heading(21));
                case "h4", "h5", "h6" -> paragraph(el, container, "news-h4", InlineStyle.heading(18));
                case "ul" -> list(el, container, false);
                case "ol" -> list(el, container, true);
                // The quote's italic, translucent base style reaches only text and inline elements
                // directly inside it; a <p> inside goes through renderBlock and starts again from
                // the paragraph style.
                case "blockquote" -> {
                    VBox bq = new VBox(6);
                    bq.getStyleClass().add("news-blockquote");
                    InlineStyle base = InlineStyle.paragraph();
                    base.italic = true;
                    base.color = Color.rgb(255, 255, 255, 0.8);
                    renderContainer(el, bq, parseAlign(el), base);
                    container.getChildren().add(bq);
                }
                case "pre" -> {
                    // wholeText keeps the line breaks of preformatted text; strip only trims its
                    // ends.
                    Label pre = new Label(el.wholeText().strip());
                    pre.getStyleClass().add("news-pre");
                    pre.setWrapText(true);
                    pre.setMaxWidth(Double.MAX_VALUE);
                    container.getChildren().add(pre);
                }
                case "hr" -> {
                    // A 1px region stretched to the container width; its look comes from the style
                    // class.
                    Region hr = new Region();
                    hr.getStyleClass().add("news-hr");
                    hr.setMaxWidth(Double.MAX_VALUE);
                    hr.setPrefHeight(1);
                    container.getChildren().add(hr);
                }
                case "img" -> image(el, container);
                // li, table and other tags reaching this case have their children laid out as a
                // container, using the element's own text-align.
                default -> renderContainer(el, container, parseAlign(el), InlineStyle.paragraph());
            }
        }

        /** Renders {@code el}'s inline content into its own standalone flow. */
        private void paragraph(Element el, VBox container, String styleClass, InlineStyle base) {
            TextFlow flow = newFlow(styleClass, parseAlign(el));
            renderInlineChildren(el, flow, base);
            // An element with no children, e.g. an empty <h3>, adds no node.
            if (!flow.getChildren().isEmpty()) container.getChildren().add(flow);
        }

        private void list(Element el, VBox container, boolean ordered) {
            // Only direct li children are rendered and numbered; other children are skipped along
            // with their content.
            VBox list = new VBox(4);
            list.getStyleClass().add("news-list");
            int index = 1;
            for (Element li : el.children()) {
                if (!li.tagName().equals("li")) continue;
                TextFlow flow = newFlow("news-li", parseAlign(li));
                // Ordered markers count from 1 across li items only, giving "1.  ", "2.  ", while
                // unordered items get a bullet; the marker has a fixed 15px size.
                Text marker = new Text(ordered ? (index++) + ".  " : "•  ");
                marker.getStyleClass().add("news-li-marker");
                marker.setStyle("-fx-font-size: 15px;");
                flow.getChildren().add(marker);
                // A list nested inside an item reaches renderInline as a block and is flattened to
                // plain text.
                renderInlineChildren(li, flow, InlineStyle.paragraph());
                list.getChildren().add(flow);
            }
            container.getChildren().add(list);
        }

        /** Appends {@code el}'s inline content directly to {@code flow}. */
        private void renderInlineChildren(Element el, TextFlow flow, InlineStyle base) {
            // Unlike renderContainer, whitespace-only text is kept as written; only empty text is
            // skipped.
            for (Node node : el.childNodes()) {
                if (node instanceof TextNode tn) {
                    String text = tn.getWholeText();
                    if (!text.isEmpty()) addSegment(flow, text, base);
                } else if (node instanceof Element child) {
                    renderInline(child, flow, base);
                }
            }
        }

        private void renderInline(Element el, TextFlow flow, InlineStyle base) {
            String tag = el.tagName();
            // img must be tested before isBlock, because img is also a block tag and would
            // otherwise be flattened to its empty text.
            if (tag.equals("img")) {
                try {
                    javafx.scene.Node iv = buildImageView(el);
                    if (iv != null) flow.getChildren().add(iv);
                } catch (Exception e) {
                    // A failed inline image is only logged at debug level and left out.
                    log.debug("Skipping inline image {}: {}", el.attr("src"), e.getMessage());
                }
                return;
            }
            if (isBlock(tag)) {
                // A block nested inside inline content is flattened to its text.
                addSegment(flow, el.text(), base);
                return;
            }
            switch (tag) {
                // A line break becomes a newline Text within the same flow.
                case "br" -> flow.getChildren().add(new Text("\n"));
                case "a" -> {
                    // The link shows only the anchor's plain text, and from the base style it
                    // takes only the font size.
                    Hyperlink link = new Hyperlink(el.text());
                    link.getStyleClass().add("news-link");
                    link.setStyle("-fx-font-size: " + base.size + "px;");
                    // absUrl yields an empty string when the href cannot be resolved, e.g. a
                    // relative one here, and then the raw attribute is used.
                    String href = el.absUrl("href").isEmpty() ? el.attr("href") : el.absUrl("href");
                    link.setOnAction(e -> openUrl(href));
                    flow.getChildren().add(link);
                }
                case "code" -> {
                    // Inline code keeps only its text and is styled entirely by CSS.
                    Label code = new Label(el.text());
                    code.getStyleClass().add("news-code");
                    flow.getChildren().add(code);
                }
                default -> {
                    // Copying leaves the caller's style untouched, e.g. in "<b>a</b> b" the second
                    // "b" still uses the base style.
                    InlineStyle s = base.copy();
                    switch (tag) {
                        case "b", "strong" -> {
                            s.bold = true;
                            // Bold and italic replace any inherited colour; applyStyleAttr runs
                            // afterwards, so <b style="color:red"> still ends up red.
                            s.color = Color.WHITE;
                        }
                        case "i", "em" -> {
                            s.italic = true;
                            s.color = Color.rgb(255, 255, 255, 0.85);
                        }
                        case "u" -> s.underline = true;
                        case "s", "strike", "del" -> s.strike = true;
                        // Other inline tags, e.g. span or font, change the style only through
                        // their attributes.
                        default -> { }
                    }
                    applyStyleAttr(s, el);
                    renderInlineChildren(el, flow, s);
                }
            }
        }

        private void addSegment(TextFlow flow, String text, InlineStyle s) {
            // Each segment is a separate Text carrying the full CSS of its style, so nothing is
            // inherited between Text nodes.
            Text t = new Text(text);
            t.setStyle(s.toCss());
            flow.getChildren().add(t);
        }

        // ------------------------------------------------------------------
        // Image rendering
        // ------------------------------------------------------------------

        /**
         * Builds an adaptive {@code ImageView} for the given {@code <img>}:
         * fits the container width, capped at the explicit or natural width.
         * A loading placeholder is shown until the background-loaded
         * {@link Image} completes, after which the image fades in.
         */
        private javafx.scene.Node buildImageView(Element el) {
            String src = el.attr("src");
            // A missing or empty src yields null, which both callers treat as nothing to add.
            if (src.isEmpty()) return null;
            String url = absoluteUrl(src);
            // The second argument makes the image load in the background, so this returns at once
            // and progress and error update later.
            Image image = new Image(url, true);
            ImageView iv = new ImageView(image);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            iv.setEffect(new DropShadow(24, 0, 8, Color.rgb(0, 0, 0, 0.5)));
            // An explicit width attribute caps the size; otherwise the
            // image's natural width does. Never wider than the container.
            Integer explicitWidth = parseIntOrNull(el.attr("width"));
            // The binding recomputes when the root resizes or the image's width arrives. With a
            // root 600 wide and width="300": avail 592, cap 300, fit 300. Without width, a
            // 1200-wide image gives 592, and before loading its width is 0, so avail is used.
            iv.fitWidthProperty().bind(
                    Bindings.createDoubleBinding(() -> {
                        double avail = Math.max(0, root.getWidth() - 8);
                        double natural = iv.getImage() != null
                                ? iv.getImage().getWidth()
                                : avail;
                        double cap = explicitWidth != null ? explicitWidth
                                : (natural > 0 ? natural : avail);
                        return Math.min(avail, cap);
                    }, root.widthProperty(), iv.getImage().widthProperty())
            );

            // Loading placeholder: a skeleton at the fit width with a 16:9
            // height (at least 120px) plus a spinner.
            Region skeleton = new Region();
            skeleton.getStyleClass().add("news-image-loading");
            skeleton.prefWidthProperty().bind(iv.fitWidthProperty());
            // Height is max(120, fit × 9/16), e.g. fit 592 gives 333 and fit 160 gives 90, raised
            // to 120.
            skeleton.prefHeightProperty().bind(Bindings.max(120, iv.fitWidthProperty().multiply(9.0 / 16.0)));

            ProgressIndicator spinner = new ProgressIndicator();
            spinner.setMaxSize(46, 46);
            StackPane placeholder = new StackPane(skeleton, spinner);
            placeholder.setAlignment(Pos.CENTER);
            // The image sits above the placeholder and stays transparent until loaded, so the two
            // share one area.
            StackPane holder = new StackPane(placeholder, iv);
            holder.setAlignment(Pos.TOP_LEFT);

            // An image already complete, e.g. from cache, is shown at once with no placeholder or
            // fade.
            if (image.getProgress() >= 1.0 && !image.isError()) {
                iv.setOpacity(1.0);
                placeholder.setVisible(false);
                placeholder.setManaged(false);
            } else {
                iv.setOpacity(0);
                image.progressProperty().addListener((o, ov, nv) -> {
                    // On completion the placeholder is removed from layout and the image fades in
                    // over 280ms.
                    if (nv.doubleValue() >= 1.0 && !image.isError()) {
                        placeholder.setVisible(false);
                        placeholder.setManaged(false);
                        FadeTransition ft = new FadeTransition(Duration.millis(280), iv);
                        ft.setFromValue(0);
                        ft.setToValue(1);
                        ft.play();
                    }
                });
                // Hide the placeholder when loading fails.
                image.errorProperty().addListener((o, ov, isErr) -> {
                    // Removing the placeholder stops the spinner from running forever; the failed
                    // image stays transparent.
                    if (Boolean.TRUE.equals(isErr)) {
                        placeholder.setVisible(false);
                        placeholder.setManaged(false);
                    }
                });
            }
            return holder;
        }

        private void image(Element el, VBox container) {
            try {
                javafx.scene.Node iv = buildImageView(el);
                if (iv == null) return;
                VBox wrapper = new VBox(iv);
                wrapper.getStyleClass().add("news-image");
                // With fillWidth off, the holder keeps its own width, so the wrapper's alignment
                // can place it left, centre or right.
                wrapper.setFillWidth(false);
                wrapper.setAlignment(imageAlign(el.attr("data-align")));
                container.getChildren().add(wrapper);
            } catch (Exception e) {
                log.debug("Skipping image {}: {}", el.attr("src"), e.getMessage());
            }
        }

        // ------------------------------------------------------------------
        // Parsing helpers
        // ------------------------------------------------------------------

        private static boolean isBlankParagraph(Element el) {
            return el.text().isBlank() && el.select("img").isEmpty();
        }

        /** The single &lt;img&gt; if {@code el} holds nothing else — only
         *  whitespace/breaks around exactly one image; {@code null} otherwise. */
        private static Element soleImage(Element el) {
            // Accepts only whitespace and br around one img, e.g. "<p><br><img></p>" returns the
            // img, while "<p>x<img></p>", a second img or an empty paragraph return null.
            Element img = null;
            for (Node node : el.childNodes()) {
                if (node instanceof TextNode tn) {
                    if (!tn.getWholeText().isBlank()) return null;
                } else if (node instanceof Element child) {
                    String tag = child.tagName();
                    if (tag.equals("br")) continue;
                    if (tag.equals("img") && img == null) {
                        img = child;
                    } else {
                        return null;
                    }
                }
            }
            return img;
        }

        /** Maps the image's {@code data-align} attribute to a wrapper alignment. */
        private static Pos imageAlign(String dataAlign) {
            // A missing attribute arrives as an empty string and, like any other value, aligns
            // left.
            return switch (dataAlign) {
                case "center" -> Pos.CENTER;
                case "right" -> Pos.CENTER_RIGHT;
                default -> Pos.CENTER_LEFT;
            };
        }

        private TextFlow newFlow(String styleClass, TextAlignment align) {
            TextFlow flow = new TextFlow();
            flow.getStyleClass().add(styleClass);
            // An unbounded max width lets the flow take the container's full width, so wrapping
            // follows the container.
            flow.setMaxWidth(Double.MAX_VALUE);
            flow.setTextAlignment(align);
            return flow;
        }

        private static boolean isBlock(String tag) {
            return switch (tag) {
                // img counts as a block so a top-level image gets its own node; li and table have
                // no case in renderBlock and fall to its default.
                case "p", "div", "h1", "h2", "h3", "h4", "h5", "h6",
                     "ul", "ol", "li", "blockquote", "pre", "hr", "img", "table" -> true;
                default -> false;
            };
        }

        private static void applyStyleAttr(InlineStyle s, Element el) {
            // The font colour is applied before the style attribute, so a colour in style wins
            // when both are present.
            if (el.tagName().equals("font") && el.hasAttr("color")) {
                Color c = parseColor(el.attr("color"));
                if (c != null) s.color = c;
            }
            String style = el.attr("style");
            if (style.isEmpty()) return;
            // Declarations are split on ';' and those without a property name before ':' are
            // skipped, e.g. "color: #f00; font-weight:700" sets red and bold.
            for (String decl : style.split(";")) {
                int idx = decl.indexOf(':');
                if (idx <= 0) continue;
                String prop = decl.substring(0, idx).trim().toLowerCase();
                String value = decl.substring(idx + 1).trim();
                switch (prop) {
                    case "color" -> {
                        Color c = parseColor(value);
                        if (c != null) s.color = c;
                    }
                    case "font-weight" -> {
                        String v = value.toLowerCase();
                        // Only these values turn bold on, so 600 stays regular; flags are only
                        // ever set here, so font-weight: normal does not undo an inherited bold.
                        if (v.equals("bold") || v.equals("bolder") || v.equals("700")
                                || v.equals("800") || v.equals("900")) {
                            s.bold = true;
                        }
                    }
                    case "font-style" -> {
                        if (value.toLowerCase().startsWith("italic")) s.italic = true;
                    }
                    default -> { }
                }
            }
        }

        /**
         * The first text-align declaration decides; an unknown value or no declaration gives LEFT.
         */
        private static TextAlignment parseAlign(Element el) {
            String style = el.attr("style");
            if (!style.isEmpty()) {
                for (String decl : style.split(";")) {
                    int idx = decl.indexOf(':');
                    if (idx <= 0) continue;
                    if (decl.substring(0, idx).trim().equalsIgnoreCase("text-align")) {
                        return switch (decl.substring(idx + 1).trim().toLowerCase()) {
                            case "center" -> TextAlignment.CENTER;
                            case "right" -> TextAlignment.RIGHT;
                            case "justify" -> TextAlignment.JUSTIFY;
                            default -> TextAlignment.LEFT;
                        };
                    }
                }
            }
            return TextAlignment.LEFT;
        }

        private static Color parseColor(String value) {
            if (value == null || value.isBlank()) return null;
            value = value.trim();
            try {
                String lower = value.toLowerCase();
                // rgb() and rgba() are parsed by hand; anything else, e.g. hex or colour names,
                // goes to Color.web.
                if (lower.startsWith("rgb")) {
                    int open = value.indexOf('('), close = value.indexOf(')');
                    if (open < 0 || close < 0) return null;
                    String[] parts = value.substring(open + 1, close).split(",");
                    if (parts.length < 3) return null;
                    // Channels are clamped, e.g. rgb(300,-5,10) gives 255,0,10; a percentage such
                    // as 50% fails parseInt and yields null.
                    int r = clamp255(Integer.parseInt(parts[0].trim()));
                    int g = clamp255(Integer.parseInt(parts[1].trim()));
                    int b = clamp255(Integer.parseInt(parts[2].trim()));
                    // Alpha is not clamped, so an out-of-range value makes Color.rgb throw, and
                    // the catch returns null.
                    double a = parts.length >= 4 ? Double.parseDouble(parts[3].trim()) : 1.0;
                    return Color.rgb(r, g, b, a);
                }
                return Color.web(value);
            } catch (Exception ignored) {
                // Null tells callers to keep their current colour.
                return null;
            }
        }

        private static int clamp255(int v) {
            return Math.max(0, Math.min(255, v));
        }

        private static Integer parseIntOrNull(String v) {
            // Non-numeric values such as "300px" give null, so the image falls back to its natural
            // width.
            if (v == null || v.isBlank()) return null;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static String absoluteUrl(String src) {
            // Absolute http and https URLs pass through; anything else is joined to the API base
            // with exactly one slash, e.g. a base without a trailing slash plus "uploads/a.png"
            // gives base + "/uploads/a.png".
            if (src.startsWith("http://") || src.startsWith("https://")) return src;
            String base = LauncherConstants.API_BASE_URL;
            if (base.endsWith("/") && src.startsWith("/")) return base + src.substring(1);
            if (!base.endsWith("/") && !src.startsWith("/")) return base + "/" + src;
            return base + src;
        }

        private static void openUrl(String url) {
            try {
                // A malformed URI or a platform that cannot open a browser ends up in the catch,
                // so a click never throws into the UI.
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                log.warn("Failed to open news link {}: {}", url, e.getMessage());
            }
        }
    }
}
