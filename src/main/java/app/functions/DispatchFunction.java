/*
 * Bundles many single-purpose mappings into one Function class, where the integer kind chosen at
 * construction picks which switch arm apply runs. Each arm casts its input to the type it expects,
 * so passing the wrong type throws ClassCastException. Cases 9, 10 and 11 work as a chain that
 * splits a key=value string, then takes the key and URL-decodes the value.
 */
package app.functions;

import app.extractors.RunTextExtractor;
import app.html.ElementWrapper;
import app.json.JsonNode;
import app.json.RendererContext;
import app.locale.LocaleInfo;
import app.regex.RegexPatterns;

import j$.net.URLDecoder;
import j$.time.temporal.ChronoUnit;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.TokenQueue;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeDataView;

public final class DispatchFunction implements Function {
    /**
     * Any value outside 0 to 24 falls through to the default arm, which expects an Element.
     */
    public final int kind;
    public DispatchFunction(int kind) { this.kind = kind; }
    @Override public final Object apply(Object input) {
        return switch (kind) {
            // Yields a Boolean. The trailing space in the literal means a string ending in
            // "Premieres" with nothing after it does not match.
            case 0 -> ((String) input).contains("Premieres ");
            case 1 -> ((JsonNode) input).getObject("text").getArray("attachmentRuns");
            case 2 -> RunTextExtractor.extractText((RendererContext) input);
            case 3 -> ((JsonNode) input).getObject("text").getString("content", null);
            case 4 -> ((JsonNode) input).getObject("thumbnailOverlayBadgeViewModel").getArray("thumbnailBadges").stream();
            case 5 -> ((JsonNode) input).getObject("listItemViewModel");
            case 6 -> { ChronoUnit unit = (ChronoUnit) input; yield new LinkedHashMap<>(); }
            case 7 -> JsonNode.class.cast(input);
            case 8 -> String.class.cast(input);
            // For "a=b%20c" this gives ["a", "b%20c"], so case 10 then yields "a" and case 11
            // yields "b c".
            case 9 -> ((String) input).split("=");
            case 10 -> ((String[]) input)[0];
            case 11 -> {
                // Expects at least two parts. Input with no '=' throws
                // ArrayIndexOutOfBoundsException here, and any text after a second '=' is dropped.
                String value = ((String[]) input)[1];
                // touching the field initializes RegexPatterns
                Pattern pattern = RegexPatterns.PATTERN;
                yield URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            case 12 -> Pattern.compile((String) input);
            // Returns a read-only view, so later changes to the source list still show through it.
            case 13 -> Collections.unmodifiableList((List) input);
            case 14 -> Element.d((Node) input);
            case 15 -> TokenQueue.escapeCssIdentifier((String) input);
            case 16 -> NativeArrayBuffer.l((Scriptable) input);
            case 17 -> NativeDataView.v((Scriptable) input);
            case 18 -> NativeDataView.o((Scriptable) input);
            case 19 -> NativeDataView.m((Scriptable) input);
            // For a language-only locale such as Locale.ENGLISH, the country is an empty string,
            // not null.
            case 20 -> { Locale locale = (Locale) input; yield new LocaleInfo(locale.getLanguage(), locale.getCountry()); }
            case 21 -> ((Map.Entry) input).getKey();
            case 22 -> ((Element) input).attr("src");
            case 23 -> ((Element) input).attr("src");
            case 24 -> ((Element) input).getElementsByClass("tag").stream();
            default -> new ElementWrapper((Element) input);
        };
    }
    /**
     * Does not use source and always selects kind 3, so apply returns the text content or null.
     */
    public DispatchFunction(TextContentSource source) { this.kind = 3; }
}
