package app.branding;

import Q1.Mapper;

import R1.DefaultConstructorMarker;
import R1.Intrinsics;

import a2.StringUtils;

import F1.CollectionUtils;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HtmlTemplate {
   public static final HtmlTemplate.HtmlTemplateParser FACTORY = new HtmlTemplate.HtmlTemplateParser((DefaultConstructorMarker)null);
   private final List parts;

   private final String renderParts(Store store) {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = this.parts.iterator();

      while(iterator.hasNext()) {
         HtmlTemplate.TemplatePart part = (HtmlTemplate.TemplatePart)iterator.next();
         builder.append(part.render(store));
      }

      String str = builder.toString();
      Intrinsics.d(str, "toString(...)");
      return str;
   }

   public final Spanned toSpanned(Store store) {
      String content = this.renderParts(store);
      Spanned spanned = Html.fromHtml(content);
      Intrinsics.d(spanned, "fromHtml(...)");
      return spanned;
   }

   public static final String render(HtmlTemplate template, Store store) {
      return template.renderParts(store);
   }

   private HtmlTemplate(String str, boolean parseTemplateTags) {
      this.parts = HtmlTemplate.HtmlTemplateParser.parseParts(FACTORY, str, parseTemplateTags);
   }

   public HtmlTemplate(String str, boolean parseTemplateTags, DefaultConstructorMarker marker) {
      this(str, parseTemplateTags);
   }

   public static final class HtmlTemplateParser {
      public static final List parseParts(HtmlTemplate.HtmlTemplateParser parser, String template, boolean parseTemplateTags) {
         return parser.parseTemplate(template, parseTemplateTags);
      }

      // Parses a "<!a!href!text!>" link tag starting at startIndex.
      private final int parseTemplateTag(String template, int startIndex, List parts) {
         final int templateStartLen = 2;
         int endIndex = StringUtils.indexOfString(template, "!>", startIndex + templateStartLen, false, 4, (Object)null);
         if (endIndex == -1) {
            return template.length();
         } else {
            String substring = template.substring(startIndex + templateStartLen, endIndex);
            Intrinsics.d(substring, "substring(...)");
            String[] tokens = (String[])StringUtils.split(substring, new String[]{"!"}, false, 0, 6, (Object)null).toArray(new String[0]);
            if (tokens.length == 0) {
               return endIndex + templateStartLen;
            } else {
               if (Intrinsics.a(tokens[0], "a") && tokens.length > 1) {
                  HtmlTemplate href = new HtmlTemplate(tokens[1], false, (DefaultConstructorMarker)null);
                  HtmlTemplate text = tokens.length > 2 && tokens[2].length() > 0
                     ? new HtmlTemplate(tokens[2], false, (DefaultConstructorMarker)null)
                     : href;

                  parts.add(new HtmlTemplate.LinkPart(href, text));
               }

               return endIndex + templateStartLen;
            }
         }
      }

      private final int parseTag(String template, int startIndex, List parts) {
         int endIndex = StringUtils.indexOfChar(template, '>', startIndex, false, 4, (Object)null);
         if (endIndex == -1) {
            return template.length();
         } else {
            String substring = template.substring(startIndex + 1, endIndex);
            Intrinsics.d(substring, "substring(...)");
            if (substring.length() > 0) {
               HtmlTemplate.TemplatePart part = this.parseField(substring);
               parts.add(part);
            }

            return endIndex + 1;
         }
      }

      private final List parseTemplate(String template, boolean parseTemplateTags) {
         List parts = (List)(new ArrayList());
         int end = template.length();
         int index = 0;

         while(index < end) {
            int tagStart = StringUtils.indexOfChar(template, '<', index, false, 4, (Object)null);
            if (tagStart == -1) {
               String substring = template.substring(index);
               Intrinsics.d(substring, "substring(...)");
               parts.add(new HtmlTemplate.TextPart(substring));
               index = end;
            } else {
               if (tagStart - index > 0) {
                  String substring = template.substring(index, tagStart);
                  Intrinsics.d(substring, "substring(...)");
                  parts.add(new HtmlTemplate.TextPart(substring));
               }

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
         String key = tagValue;
         String format = null;
         int commaIndex = StringUtils.indexOfChar(tagValue, ',', 0, false, 6, (Object)null);
         if (commaIndex != -1) {
            String substring = tagValue.substring(commaIndex + 1);
            Intrinsics.d(substring, "substring(...)");
            format = substring;
            substring = tagValue.substring(0, commaIndex);
            Intrinsics.d(substring, "substring(...)");
            key = substring;
         }

         return (HtmlTemplate.TemplatePart)(new HtmlTemplate.FieldPart(key, format));
      }

      public final HtmlTemplate parse(String template) {
         if (template == null) {
            return null;
         } else {
            return new HtmlTemplate(template, true, (DefaultConstructorMarker)null);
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
         Intrinsics.e(s, "s");
         return "/" + s;
      }

      private static final String applyMapper(Mapper mapper, Object value) {
         return (String)mapper.map(value);
      }

      @Override
      public String render(Store store) {
         ArrayList validTags = new ArrayList(CollectionUtils.listOf(new String[]{"b", "i", "u", "p", "a", "br", "ul", "ol", "li", "span"}));
         Stream stream = validTags.stream();
         Mapper mapper = value -> prefixSlash((String)value);
         List orderTags = (List)stream.map(tag -> applyMapper(mapper, tag)).collect(Collectors.toList());
         String tagName = ((String[])StringUtils.split(this.key, new String[]{" "}, false, 0, 6, (Object)null).toArray(new String[0]))[0];
         if (validTags.contains(tagName) || orderTags.contains(tagName)) {
            return "<" + this.key + ">";
         } else if (store == null) {
            return "";
         } else if (Intrinsics.a(this.key, "address")) {
            return StringUtils.replace(store.formatAddress(false), "\n", "<br>", false, 4, (Object)null);
         } else {
            Object value = store.getField(this.key);
            if (value == null) {
               return "";
            }

            String valueStr = value.toString();
            if (this.format != null && valueStr.length() > 0) {
               List pieces = StringUtils.split(this.format, new String[]{"%%"}, false, 0, 6, (Object)null);
               Collection segs;
               // drop trailing empty pieces
               trimTrailing: {
                  if (!pieces.isEmpty()) {
                     ListIterator i = pieces.listIterator(pieces.size());

                     while(i.hasPrevious()) {
                        if (((String)i.previous()).length() != 0) {
                           segs = CollectionUtils.take(pieces, i.nextIndex() + 1);
                           break trimTrailing;
                        }
                     }
                  }

                  segs = CollectionUtils.emptyList();
               }

               String[] segments = (String[])segs.toArray(new String[0]);
               StringBuilder builder = new StringBuilder(StringUtils.replace(segments[0], "%s", valueStr, false, 4, (Object)null));

               for(int fieldIndex = 1; fieldIndex < segments.length; ++fieldIndex) {
                  builder.append('%');
                  builder.append(StringUtils.replace(segments[fieldIndex], "%s", valueStr, false, 4, (Object)null));
               }

               valueStr = builder.toString();
            }

            return StringUtils.replace(valueStr, "\n", "<br>", false, 4, (Object)null);
         }
      }

      public FieldPart(String key, String format) {
         Intrinsics.e(key, "key");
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
         Intrinsics.e(text, "text");
         text = StringUtils.replace(text, "\n", "<br>", false, 4, (Object)null);
         this.text = text;
      }
   }

   private static final class LinkPart implements HtmlTemplate.TemplatePart {
      private final HtmlTemplate hrefTemplate;
      private final HtmlTemplate textTemplate;

      @Override
      public String render(Store store) {
         String href = this.hrefTemplate.toSpanned(store).toString();
         String text = HtmlTemplate.render(this.textTemplate, store);
         if (!StringUtils.startsWith(href, "http:", false, 2, (Object)null)
            && !StringUtils.startsWith(href, "https:", false, 2, (Object)null)
            && !StringUtils.startsWith(href, "mailto:", false, 2, (Object)null)) {
            return text;
         }

         return "<a href=\"" + href + "\" >" + text + "</a>";
      }

      public LinkPart(HtmlTemplate hrefTemplate, HtmlTemplate textTemplate) {
         Intrinsics.e(hrefTemplate, "hrefTemplate");
         Intrinsics.e(textTemplate, "textTemplate");
         this.hrefTemplate = hrefTemplate;
         this.textTemplate = textTemplate;
      }
   }

   private interface TemplatePart {
      String render(Store store);
   }
}
