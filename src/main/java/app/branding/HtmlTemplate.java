/*
 * Turns a template string into a list of parts once, at construction, and later renders them
 * against a Store into HTML text or an Android Spanned. The parser splits the string into literal
 * text, <key> or <key,format> fields filled from the store, and, when enabled, <!a!href!text!>
 * link tags whose href and text are themselves sub-templates. Rendering concatenates each part's
 * output in order, so one parsed template can be rendered many times, with different stores or
 * with none.
 */
package app.branding;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HtmlTemplate {
   public static final HtmlTemplate.HtmlTemplateParser FACTORY = new HtmlTemplate.HtmlTemplateParser(null);
   private final List parts;

   private final String renderParts(Store store) {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = this.parts.iterator();

      while(iterator.hasNext()) {
         HtmlTemplate.TemplatePart part = (HtmlTemplate.TemplatePart)iterator.next();
         builder.append(part.render(store));
      }

      String str = builder.toString();
      Intrinsics.checkNotNullExpressionValue(str, "toString(...)");
      return str;
   }

   /**
    * Renders first, then lets Html.fromHtml interpret the markup, so tags emitted by fields and
    * links become spans.
    */
   public final Spanned toSpanned(Store store) {
      String content = this.renderParts(store);
      Spanned spanned = Html.fromHtml(content);
      Intrinsics.checkNotNullExpressionValue(spanned, "fromHtml(...)");
      return spanned;
   }

   /**
    * Static bridge so nested classes such as LinkPart can reach the private renderParts.
    */
   public static final String render(HtmlTemplate template, Store store) {
      return template.renderParts(store);
   }

   private HtmlTemplate(String template, boolean parseTemplateTags) {
      this.parts = HtmlTemplate.HtmlTemplateParser.parseParts(FACTORY, template, parseTemplateTags);
   }

   public HtmlTemplate(String template, boolean parseTemplateTags, DefaultConstructorMarker marker) {
      this(template, parseTemplateTags);
   }

   public static final class HtmlTemplateParser {
      public static final List parseParts(HtmlTemplate.HtmlTemplateParser parser, String template, boolean parseTemplateTags) {
         return parser.parseTemplate(template, parseTemplateTags);
      }

      // Parses a "<!a!href!text!>" link tag starting at startIndex.
      private final int parseTemplateTag(String template, int startIndex, List parts) {
         // startIndex points at '<', so the body starts after the two characters "<!". The
         // returned index is just past "!>"; when no "!>" follows, it is the template length,
         // which drops the rest of the template.
         final int templateStartLen = 2;
         int endIndex = StringsKt.indexOf(template, "!>", startIndex + templateStartLen, false);
         if (endIndex == -1) {
            return template.length();
         } else {
            String substring = template.substring(startIndex + templateStartLen, endIndex);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            String[] tokens = (String[])StringsKt.split(substring, new String[]{"!"}, false, 0).toArray(new String[0]);
            if (tokens.length == 0) {
               return endIndex + templateStartLen;
            } else {
               // Only the "a" kind with at least an href is kept; any other tag is consumed and
               // produces nothing. Sub-templates are parsed with link tags off, so they may hold
               // fields but not nested links.
               if (Intrinsics.areEqual(tokens[0], "a") && tokens.length > 1) {
                  HtmlTemplate href = new HtmlTemplate(tokens[1], false, null);
                  // A missing or empty text token reuses the href template as the link text.
                  HtmlTemplate text = tokens.length > 2 && tokens[2].length() > 0
                     ? new HtmlTemplate(tokens[2], false, null)
                     : href;

                  parts.add(new HtmlTemplate.LinkPart(href, text));
               }

               return endIndex + templateStartLen;
            }
         }
      }

      /**
       * Consumes from '<' to the next '>' as one field. An empty "<>" adds nothing, and an
       * unclosed '<' ends parsing and drops the remaining text.
       */
      private final int parseTag(String template, int startIndex, List parts) {
         int endIndex = StringsKt.indexOf(template, '>', startIndex, false);
         if (endIndex == -1) {
            return template.length();
         } else {
            String substring = template.substring(startIndex + 1, endIndex);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            if (substring.length() > 0) {
               HtmlTemplate.TemplatePart part = this.parseField(substring);
               parts.add(part);
            }

            return endIndex + 1;
         }
      }

      /**
       * Scans from one '<' to the next. For example, "Hi <name>!" yields TextPart "Hi ", FieldPart
       * name and TextPart "!". Every '<' starts a tag, so a literal '<' never survives as text.
       */
      private final List parseTemplate(String template, boolean parseTemplateTags) {
         List parts = new ArrayList();
         int end = template.length();
         int index = 0;

         while(index < end) {
            int tagStart = StringsKt.indexOf(template, '<', index, false);
            if (tagStart == -1) {
               String substring = template.substring(index);
               Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
               parts.add(new HtmlTemplate.TextPart(substring));
               index = end;
            } else {
               if (tagStart - index > 0) {
                  String substring = template.substring(index, tagStart);
                  Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                  parts.add(new HtmlTemplate.TextPart(substring));
               }

               // The bounds check keeps charAt from reading past a trailing '<'.
               if (parseTemplateTags && tagStart + 1 < end && template.charAt(tagStart + 1) == '!') {
                  index = this.parseTemplateTag(template, tagStart, parts);
               } else {
                  index = this.parseTag(template, tagStart, parts);
               }
            }
         }

         return parts;
      }

      // A tag value has the form "key" or "key,format".
      private final HtmlTemplate.TemplatePart parseField(String tagValue) {
         // Splits at the first comma only, so "price,%s each" gives key price and format "%s
         // each", and any later commas stay in the format.
         String key = tagValue;
         String format = null;
         int commaIndex = StringsKt.indexOf(tagValue, ',', 0, false);
         if (commaIndex != -1) {
            String substring = tagValue.substring(commaIndex + 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            format = substring;
            substring = tagValue.substring(0, commaIndex);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            key = substring;
         }

         return new HtmlTemplate.FieldPart(key, format);
      }

      /**
       * A null template gives null; otherwise link tags are enabled, unlike the nested href and
       * text templates.
       */
      public final HtmlTemplate parse(String template) {
         if (template == null) {
            return null;
         } else {
            return new HtmlTemplate(template, true, null);
         }
      }

      private HtmlTemplateParser() {
      }

      public HtmlTemplateParser(DefaultConstructorMarker marker) {
         this();
      }
   }

   private static final class FieldPart implements HtmlTemplate.TemplatePart {
      private final String key;
      private final String format;

      private static final String prefixSlash(String s) {
         Intrinsics.checkNotNullParameter(s, "s");
         return "/" + s;
      }

      private static final String applyMapper(Function1 mapper, Object value) {
         return (String)mapper.invoke(value);
      }

      @Override
      public String render(Store store) {
         // Allowed HTML tag names. A field whose first word is one of them, or that name with a
         // leading slash, passes through as markup: key "span style=x" renders "<span style=x>"
         // and "/b" renders "</b>". This check comes before the store check, so it works with a
         // null store.
         ArrayList validTags = new ArrayList(CollectionsKt.listOf(new String[]{"b", "i", "u", "p", "a", "br", "ul", "ol", "li", "span"}));
         Stream stream = validTags.stream();
         Function1 mapper = value -> prefixSlash((String)value);
         List closingTags = (List)stream.map(tag -> applyMapper(mapper, tag)).collect(Collectors.toList());
         String tagName = ((String[])StringsKt.split(this.key, new String[]{" "}, false, 0).toArray(new String[0]))[0];
         if (validTags.contains(tagName) || closingTags.contains(tagName)) {
            return "<" + this.key + ">";
         } else if (store == null) {
            return "";
         } else if (Intrinsics.areEqual(this.key, "address")) {
            return StringsKt.replace(store.formatAddress(false), "\n", "<br>", false);
         } else {
            Object value = store.getField(this.key);
            if (value == null) {
               return "";
            }

            String valueStr = value.toString();
            // Each %s in the format becomes the value, and "%%" becomes a literal '%'. For
            // example, format "%s%% off" with value 20 splits into "%s" and " off", giving "20%
            // off". An empty value skips the format and renders empty.
            if (this.format != null && valueStr.length() > 0) {
               List pieces = StringsKt.split(this.format, new String[]{"%%"}, false, 0);
               String[] segments = (String[])pieces.toArray(new String[0]);
               StringBuilder builder = new StringBuilder(StringsKt.replace(segments[0], "%s", valueStr, false));

               for(int fieldIndex = 1; fieldIndex < segments.length; ++fieldIndex) {
                  builder.append('%');
                  builder.append(StringsKt.replace(segments[fieldIndex], "%s", valueStr, false));
               }

               valueStr = builder.toString();
            }

            return StringsKt.replace(valueStr, "\n", "<br>", false);
         }
      }

      public FieldPart(String key, String format) {
         Intrinsics.checkNotNullParameter(key, "key");
         this.key = key;
         this.format = format;
      }
   }

   private static final class TextPart implements HtmlTemplate.TemplatePart {
      private final String text;

      @Override
      public String render(Store store) {
         return this.text;
      }

      public TextPart(String text) {
         Intrinsics.checkNotNullParameter(text, "text");
         // Newlines become <br> so line breaks survive Html.fromHtml, which collapses plain
         // whitespace.
         text = StringsKt.replace(text, "\n", "<br>", false);
         this.text = text;
      }
   }

   private static final class LinkPart implements HtmlTemplate.TemplatePart {
      private final HtmlTemplate hrefTemplate;
      private final HtmlTemplate textTemplate;

      @Override
      public String render(Store store) {
         // The href goes through Html.fromHtml and back to plain text, which strips any markup;
         // the text keeps its HTML.
         String href = this.hrefTemplate.toSpanned(store).toString();
         String text = HtmlTemplate.render(this.textTemplate, store);
         // Only hrefs starting with http:, https: or mailto: (case-sensitive) become anchors.
         // Anything else, including an empty href from a missing field, falls back to the plain
         // text.
         if (!StringsKt.startsWith(href, "http:", false)
            && !StringsKt.startsWith(href, "https:", false)
            && !StringsKt.startsWith(href, "mailto:", false)) {
            return text;
         }

         return "<a href=\"" + href + "\" >" + text + "</a>";
      }

      public LinkPart(HtmlTemplate hrefTemplate, HtmlTemplate textTemplate) {
         Intrinsics.checkNotNullParameter(hrefTemplate, "hrefTemplate");
         Intrinsics.checkNotNullParameter(textTemplate, "textTemplate");
         this.hrefTemplate = hrefTemplate;
         this.textTemplate = textTemplate;
      }
   }

   private interface TemplatePart {
      String render(Store store);
   }
}
