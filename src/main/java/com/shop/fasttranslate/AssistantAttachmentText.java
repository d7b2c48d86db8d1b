package com.shop.fasttranslate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class AssistantAttachmentText {
  static final int XML_LIMIT = 8 * 1024 * 1024;
  private static final int ZIP_DIRECTORY_LIMIT = 8 * 1024 * 1024;
  static final int MAX_ENTRIES = 2048;
  static final int MAX_PARTS = 32;

  private AssistantAttachmentText() {}

  interface Cancelled { boolean cancelled(); }

  static final class Problem extends Exception {
    final String code;
    Problem(String code) { super(code); this.code = code; }
  }

  static final class SheetText {
    final String name;
    final String text;
    SheetText(String name, String text) { this.name = name; this.text = text; }
  }

  interface SheetSelection {
    List<Integer> select(int count) throws Problem;
  }

  static final class OfficeText {
    final String format;
    final String text;
    OfficeText(String format, String text) {
      this.format = format;
      this.text = text;
    }
  }

  static void check(Cancelled cancel) throws Problem {
    if (Thread.currentThread().isInterrupted() || cancel != null && cancel.cancelled()) {
      throw new Problem("cancelled");
    }
  }

  static String decode(byte[] raw, boolean xml) throws Problem {
    Charset cs = StandardCharsets.UTF_8;
    int skip = 0;
    if (raw.length >= 3 && (raw[0] & 255) == 0xef && (raw[1] & 255) == 0xbb
        && (raw[2] & 255) == 0xbf) {
      skip = 3;
    } else if (raw.length >= 2 && (raw[0] & 255) == 0xff && (raw[1] & 255) == 0xfe) {
      cs = StandardCharsets.UTF_16LE;
      skip = 2;
    } else if (raw.length >= 2 && (raw[0] & 255) == 0xfe && (raw[1] & 255) == 0xff) {
      cs = StandardCharsets.UTF_16BE;
      skip = 2;
    } else if (raw.length >= 4 && raw[0] == 0 && raw[1] == '<' && raw[2] == 0 && raw[3] == '?') {
      cs = StandardCharsets.UTF_16BE;
    } else if (raw.length >= 4 && raw[0] == '<' && raw[1] == 0 && raw[2] == '?' && raw[3] == 0) {
      cs = StandardCharsets.UTF_16LE;
    }
    try {
      String out = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(raw, skip, raw.length - skip)).toString();
      if (out.indexOf('\u0000') >= 0) throw new Problem("encoding");
      for (int i = 0; i < out.length(); i++) {
        char ch = out.charAt(i);
        if (ch < 32 && "\t\r\n".indexOf(ch) < 0) throw new Problem("encoding");
      }
      if (xml) {
        String low = out.toLowerCase(Locale.ROOT);
        if (low.contains("<!doctype") || low.contains("<!entity")) throw new Problem("unsafe");
        Matcher m = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*['\"]([^'\"]+)", Pattern.CASE_INSENSITIVE)
            .matcher(out);
        if (m.find() && !m.group(1).matches("(?i)utf-?8|utf-?16(?:le|be)?")) {
          throw new Problem("encoding");
        }
      }
      return out;
    } catch (CharacterCodingException error) {
      throw new Problem("encoding");
    }
  }

  static List<String> split(String text) throws Problem {
    return split(text, true);
  }

  static List<String> split(String value, boolean recovery) throws Problem {
    if (value == null || value.trim().isEmpty()) throw new Problem("no_text");
    List<String> out = new ArrayList<>();
    int start = 0;
    while (start < value.length()) {
      int target = out.isEmpty() && recovery ? 700 : 1600;
      int end = start;
      int count = 0;
      while (count < target && end < value.length()) {
        end += Character.charCount(value.codePointAt(end));
        count++;
      }
      if (end < value.length()) {
        // Prefer cutting after a line break, then after a sentence end, in the second half of the part.
        int minimum = value.offsetByCodePoints(start, target / 2);
        int lineBreak = -1;
        for (int i = end - 1; i >= minimum; i--) {
          if (value.charAt(i) == '\n') {
            lineBreak = i + 1;
            break;
          }
        }
        if (lineBreak < 0) {
          for (int i = end - 1; i >= minimum; i--) {
            if ("\u3002\uFF01\uFF1F.!?;\uFF1B".indexOf(value.charAt(i)) >= 0) {
              lineBreak = i + 1;
              break;
            }
          }
        }
        if (lineBreak > start) end = lineBreak;
      }
      out.add(value.substring(start, end));
      if (out.size() > MAX_PARTS) throw new Problem("parts");
      start = end;
    }
    return out;
  }

  static OfficeText office(File file, String hint, Cancelled cancel) throws Problem {
    check(cancel);
    try (ZipFile zip = new ZipFile(file)) {
      checkEntries(zip, cancel, true);
      Budget budget = new Budget(cancel);
      String format;
      if (zip.getEntry("word/document.xml") != null) {
        format = "docx";
      } else if (zip.getEntry("xl/workbook.xml") != null) {
        format = "xlsx";
      } else {
        throw new Problem("unsupported");
      }
      if (("docx".equals(hint) || "xlsx".equals(hint)) && !format.equals(hint)) {
        throw new Problem("damaged");
      }
      String text = "docx".equals(format) ? word(zip, budget) : excel(zip, budget);
      return new OfficeText(format, text);
    } catch (Problem error) {
      throw error;
    } catch (ZipException error) {
      String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
      throw new Problem(message.contains("encrypt") ? "encrypted" : "damaged");
    } catch (Exception error) {
      check(cancel);
      throw new Problem("damaged");
    }
  }

  private static void checkEntries(ZipFile zip, Cancelled cancel, boolean content) throws Problem {
    Set<String> paths = new HashSet<>();
    int entries = 0;
    long structured = 0;
    Enumeration<? extends ZipEntry> numbered = zip.entries();
    while (numbered.hasMoreElements()) {
      check(cancel);
      ZipEntry entry = numbered.nextElement();
      String name = entry.getName();
      entries++;
      if (entries > MAX_ENTRIES) throw new Problem("large");
      if (!safePath(name) || !paths.add(name)) throw new Problem("unsafe");
      if (entry.getSize() < 0) throw new Problem("large");
      if (content) {
        if (entry.getSize() > 64L * 1024 * 1024) throw new Problem("large");
        if (name.endsWith(".xml") || name.endsWith(".rels")) {
          structured += entry.getSize();
          if (structured > XML_LIMIT) throw new Problem("large");
        }
      }
    }
  }

  static List<String> sheetNames(File file, Cancelled cancel) throws Problem {
    try (ZipFile zip = openWorkbook(file, cancel)) {
      checkEntries(zip, cancel, false);
      Budget budget = new Budget(cancel);
      List<String> out = new ArrayList<>();
      for (Sheet sheet : workbook(zip, budget, true)) out.add(sheet.name);
      return Collections.unmodifiableList(out);
    } catch (Problem error) {
      throw error;
    } catch (ZipException error) {
      throw workbookError(error);
    } catch (Exception error) {
      check(cancel);
      throw new Problem("damaged");
    }
  }

  static List<SheetText> selectSheets(File file, SheetSelection selection, Cancelled cancel)
      throws Problem {
    try (ZipFile zip = openWorkbook(file, cancel)) {
      checkEntries(zip, cancel, false);
      Budget budget = new Budget(cancel);
      List<Sheet> sheets = workbook(zip, budget, true);
      List<Integer> selected = selection.select(sheets.size());
      for (int value : selected) {
        if (value < 0 || value >= sheets.size()) throw new Problem("range");
      }
      List<String> shared = sharedStrings(zip, budget);
      List<SheetText> out = new ArrayList<>();
      for (int index : selected) {
        Sheet sheet = sheets.get(index);
        StringBuilder text = new StringBuilder();
        readWorksheet(zip, budget, sheet, shared, text, true);
        out.add(new SheetText(sheet.name, text.toString()));
      }
      return out;
    } catch (Problem error) {
      throw error;
    } catch (ZipException error) {
      throw workbookError(error);
    } catch (Exception error) {
      check(cancel);
      throw new Problem("damaged");
    }
  }

  private static ZipFile openWorkbook(File file, Cancelled cancel) throws IOException, Problem {
    check(cancel);
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      long size = input.length();
      // The end-of-central-directory record and its comment fit in the last 22 + 65535 bytes.
      int tail = (int) Math.min(size, 22L + 65535L);
      byte[] probe = new byte[tail];
      input.seek(size - tail);
      input.readFully(probe);
      int eocd = -1;
      long centralEntries = 0;
      for (int offset = tail - 22; offset >= 0; offset--) {
        if (littleEndian(probe, offset, 4) != 0x06054b50L) continue;
        int commentLength = (int) littleEndian(probe, offset + 20, 2);
        if (offset + 22 + commentLength != tail) continue;
        eocd = offset;
        centralEntries = littleEndian(probe, offset + 10, 2);
        break;
      }
      if (eocd < 0) throw new Problem("damaged");
      long disk = littleEndian(probe, eocd + 4, 4);
      long entries = centralEntries;
      long centralSize = littleEndian(probe, eocd + 12, 4);
      long centralOffset = littleEndian(probe, eocd + 16, 4);
      if (entries > MAX_ENTRIES
          || centralSize > ZIP_DIRECTORY_LIMIT) {
        throw new Problem("large");
      }
      // Only a single-disk archive whose central directory ends before this record is accepted.
      if (disk != 0L || littleEndian(probe, eocd + 8, 2) != entries
          || centralOffset + centralSize > size - tail + eocd) {
        throw new Problem("unsafe");
      }
    }
    return new ZipFile(file);
  }

  private static long littleEndian(byte[] data, int offset, int width) {
    long value = 0;
    for (int index = 0; index < width; index++) {
      value |= ((long) data[offset + index] & 255L) << (index * 8);
    }
    return value;
  }

  private static Problem workbookError(ZipException error) {
    String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
    return new Problem(message.contains("encrypt") ? "encrypted" : "damaged");
  }

  static boolean safePath(String path) {
    if (path == null || path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0
        || path.indexOf('\u0000') >= 0 || path.indexOf(':') >= 0) {
      return false;
    }
    for (String segment : path.split("/", -1)) {
      if (segment.equals("..") || segment.equals(".")) return false;
    }
    return true;
  }

  private static final class Budget {
    long bytes;
    long characters;
    final Cancelled cancel;
    Budget(Cancelled cancel) { this.cancel = cancel; }
  }

  private static String xml(ZipFile zip, String name, Budget budget) throws Exception {
    check(budget.cancel);
    ZipEntry entry = zip.getEntry(name);
    if (entry == null || entry.isDirectory()) throw new Problem("damaged");
    if (entry.getSize() > XML_LIMIT - budget.bytes) throw new Problem("large");
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    CRC32 crc = new CRC32();
    try (InputStream input = zip.getInputStream(entry)) {
      byte[] scratch = new byte[8192];
      int length;
      while ((length = input.read(scratch)) != -1) {
        check(budget.cancel);
        budget.bytes += length;
        if (budget.bytes > XML_LIMIT) throw new Problem("large");
        crc.update(scratch, 0, length);
        raw.write(scratch, 0, length);
      }
    }
    if (entry.getSize() != raw.size() || entry.getCrc() != crc.getValue()) {
      throw new Problem("damaged");
    }
    String out = decode(raw.toByteArray(), true);
    budget.characters += out.length();
    if (budget.characters > 4L * 1024 * 1024) throw new Problem("large");
    return out;
  }

  private static void parse(String xml, Handler handler) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    for (String feature : new String[] {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities"}) {
      try { factory.setFeature(feature, false); } catch (ParserConfigurationException ignored) {
      } catch (SAXException ignored) {}
    }
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(handler);
    reader.setEntityResolver(handler);
    reader.setErrorHandler(handler);
    try {
      reader.parse(new InputSource(new StringReader(xml)));
    } catch (SAXException error) {
      if (error.getException() instanceof Problem) throw (Problem) error.getException();
      throw error;
    }
    check(handler.budget.cancel);
  }

  private static abstract class Handler extends DefaultHandler {
    final Budget budget;
    int events;
    Handler(Budget budget) { this.budget = budget; }
    void tick() throws SAXException {
      events++;
      if ((events & 31) == 0) {
        try { check(budget.cancel); } catch (Problem error) { throw new SAXException(error); }
      }
    }
    @Override public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
      throw new SAXException(new Problem("unsafe"));
    }
    @Override public void error(SAXParseException error) throws SAXException { throw error; }
    @Override public void fatalError(SAXParseException error) throws SAXException { throw error; }
  }

  private static String word(ZipFile zip, Budget budget) throws Exception {
    StringBuilder out = new StringBuilder();
    ArrayList<String> parts = new ArrayList<>();
    parts.add("word/document.xml");
    Enumeration<? extends ZipEntry> all = zip.entries();
    while (all.hasMoreElements()) {
      String name = all.nextElement().getName();
      if (name.matches("word/(?:header[0-9]+|footer[0-9]+|footnotes|endnotes)\\.xml")) {
        parts.add(name);
      }
    }
    for (String part : parts) {
      if (!part.equals("word/document.xml")) out.append("\n[").append(part.substring(5)).append("]\n");
      parse(xml(zip, part, budget), new Handler(budget) {
        int table;
        int row;
        int cell;
        int tableDepth;
        boolean inText;
        @Override
        public void startElement(String uri, String ln, String q, Attributes a) throws SAXException {
          tick();
          if (ln.equals("tbl")) { tableDepth++; table++; row = 0; out.append("\n[Table ").append(table).append("]\n"); }
          else if (ln.equals("tr")) { row++; cell = 0; out.append("[row ").append(row).append("]\n"); }
          else if (ln.equals("tc")) { cell++; out.append("[cell ").append(cell).append("] "); }
          else if (ln.equals("t")) inText = true;
          else if (ln.equals("tab")) out.append('\t');
          else if (ln.equals("br") || ln.equals("cr")) out.append('\n');
          checkTextSize(out);
        }
        @Override public void characters(char[] chars, int offset, int length) throws SAXException {
          tick();
          if (inText) {
            out.append(chars, offset, length);
            checkTextSize(out);
          }
        }
        @Override public void endElement(String uri, String ln, String q) throws SAXException {
          tick();
          if (ln.equals("t")) inText = false;
          else if (ln.equals("p") || ln.equals("tr")) out.append('\n');
          else if (ln.equals("tc")) out.append('\t');
          else if (ln.equals("tbl")) { tableDepth--; out.append('\n'); }
          checkTextSize(out);
        }
      });
    }
    return out.toString();
  }

  /** Stops parsing once the extracted text grows past the limit. */
  private static void checkTextSize(StringBuilder text) throws SAXException {
    if (text.length() > 100 * 1024) {
      throw new SAXException(new Problem("parts"));
    }
  }

  private static List<String> sharedStrings(ZipFile zip, Budget budget) throws Exception {
    List<String> out = new ArrayList<>();
    if (zip.getEntry("xl/sharedStrings.xml") != null) {
      parse(xml(zip, "xl/sharedStrings.xml", budget), new Handler(budget) {
        StringBuilder in;
        boolean inText;
        int phonetic;
        @Override
        public void startElement(String uri, String ln, String q, Attributes a) throws SAXException {
          tick();
          if (ln.equals("si")) in = new StringBuilder();
          else if (ln.equals("rPh")) phonetic++;
          else if (ln.equals("t")) inText = phonetic == 0;
        }
        @Override public void characters(char[] chars, int offset, int length) throws SAXException {
          tick();
          if (inText && in != null) in.append(chars, offset, length);
        }
        @Override public void endElement(String uri, String ln, String q) throws SAXException {
          tick();
          if (ln.equals("t")) inText = false;
          else if (ln.equals("rPh")) phonetic--;
          else if (ln.equals("si")) { out.add(in.toString()); in = null; }
        }
      });
    }
    return out;
  }

  private static final class Sheet {
    final String name;
    final String path;
    Sheet(String name, String path) { this.name = name; this.path = path; }
  }

  private static List<Sheet> workbook(ZipFile zip, Budget budget, boolean strict) throws Exception {
    LinkedHashMap<String, String> names = new LinkedHashMap<>();
    LinkedHashMap<String, String> targets = new LinkedHashMap<>();
    parse(xml(zip, "xl/workbook.xml", budget), new Handler(budget) {
      @Override public void startElement(String uri, String ln, String q, Attributes a)
          throws SAXException {
        tick();
        if (!ln.equals("sheet")) return;
        String id = null;
        for (int i = 0; i < a.getLength(); i++) if (a.getLocalName(i).equals("id")) id = a.getValue(i);
        if (strict && (id == null || names.containsKey(id))) throw new SAXException(new Problem("damaged"));
        names.put(id, a.getValue("name"));
      }
    });
    parse(xml(zip, "xl/_rels/workbook.xml.rels", budget), new Handler(budget) {
      final HashSet<String> ids = new HashSet<>();
      @Override public void startElement(String uri, String ln, String q, Attributes a)
          throws SAXException {
        tick();
        if (!ln.equals("Relationship")) return;
        String id = a.getValue("Id");
        if (strict && (id == null || !ids.add(id))) throw new SAXException(new Problem("damaged"));
        if (!"External".equalsIgnoreCase(a.getValue("TargetMode"))) targets.put(id, a.getValue("Target"));
      }
    });
    List<Sheet> out = new ArrayList<>();
    HashSet<String> paths = new HashSet<>();
    for (Map.Entry<String, String> entry : names.entrySet()) {
      check(budget.cancel);
      String relation = targets.get(entry.getKey());
      if (relation == null) throw new Problem("damaged");
      String path = relation.startsWith("/") ? relation.substring(1) : "xl/" + relation;
      if (!safePath(path) || !path.endsWith(".xml")) throw new Problem("unsafe");
      if (strict && path.startsWith("xl/chartsheets/")) continue;
      if (!path.startsWith("xl/worksheets/")) throw new Problem("unsafe");
      String name = entry.getValue() == null ? "Sheet" : entry.getValue();
      if (strict && (name.trim().isEmpty() || name.length() > 128 || name.matches("(?s).*[\\p{Cc}\\p{Cf}].*"))) throw new Problem("damaged");
      if (strict && (zip.getEntry(path) == null || !paths.add(path))) throw new Problem("damaged");
      out.add(new Sheet(name, path));
    }
    if (strict && out.isEmpty()) throw new Problem("no_text");
    return out;
  }

  private static void readWorksheet(ZipFile zip, Budget budget, Sheet sheet,
      List<String> shared, StringBuilder out, boolean includeValues) throws Exception {
    parse(xml(zip, sheet.path, budget), new Handler(budget) {
      boolean inSheetData;
      String type;
      String ref;
      StringBuilder value;
      boolean formula;
      boolean inValue;
      int phonetic;
      @Override
      public void startElement(String uri, String ln, String q, Attributes a) throws SAXException {
        tick();
        if (ln.equals("sheetData")) inSheetData = true;
        if (includeValues && !inSheetData) return;
        if (ln.equals("c")) {
          type = a.getValue("t");
          ref = a.getValue("r");
          value = new StringBuilder();
          formula = false;
        } else if (ln.equals("f")) {
          formula = true;
        } else if (ln.equals("rPh")) {
          phonetic++;
        } else if (ln.equals("v") || ln.equals("t")) {
          inValue = !includeValues || phonetic == 0;
        }
      }
      @Override public void characters(char[] chars, int offset, int length) throws SAXException {
        tick();
        if (inValue && value != null) value.append(chars, offset, length);
      }
      @Override
      public void endElement(String uri, String ln, String q) throws SAXException {
        tick();
        if (ln.equals("v") || ln.equals("t")) inValue = false;
        else if (ln.equals("rPh")) phonetic--;
        else if (ln.equals("sheetData")) inSheetData = false;
        if (ln.equals("c") && value != null) {
          boolean keeps = "s".equals(type) || "inlineStr".equals(type) || "str".equals(type);
          boolean numeric = type == null || "n".equals(type) || "b".equals(type)
              || "e".equals(type) || "d".equals(type);
          if (formula || !keeps) {
            if (!includeValues || !keeps && !numeric) { value = null; inValue = false; return; }
          }
          String text = value.toString();
          if ("s".equals(type)) {
            try { text = shared.get(Integer.parseInt(text.trim())); }
            catch (RuntimeException error) { throw new SAXException(new Problem("damaged")); }
          }
          if (!text.trim().isEmpty()
              && (includeValues || !text.trim().matches("[\\p{N}\\s.,+\\-/%:()$€\u20BD¥]+"))) {
            out.append("[Sheet: ").append(sheet.name).append(" · ")
                .append(ref == null ? "cell" : ref).append("]\n").append(text).append('\n');
            checkTextSize(out);
          }
          value = null;
          inValue = false;
        }
      }
    });
  }

  private static String excel(ZipFile zip, Budget budget) throws Exception {
    List<String> shared = sharedStrings(zip, budget);
    StringBuilder out = new StringBuilder();
    List<Sheet> sheets = workbook(zip, budget, false);
    for (Sheet sheet : sheets) readWorksheet(zip, budget, sheet, shared, out, false);
    return out.toString();
  }
}
