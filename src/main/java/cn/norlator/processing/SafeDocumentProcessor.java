/*
 * Turns a staged upload into ExtractedContent without running it. process checks the size, detects
 * the media type with Tika from content and name, and returns an empty quarantined result for
 * executable-like or unrecognized files. Zip archives get only an entry manifest after traversal,
 * count and size checks. PDF, Word, PowerPoint and Excel files are split into pages, paragraphs,
 * slides or sheets with PDFBox and POI. If that yields nothing, Tika's auto-detecting parser
 * extracts the whole text as one part, and every part built here carries a zh/en tag, a locator
 * and confidence 1.0.
 */
package cn.norlator.processing;

import cn.norlator.core.student.AssetLocator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

public final class SafeDocumentProcessor {
  /**
   * 2L << 30 is 2,147,483,648 bytes (2 GiB); larger files are refused before detection.
   */
  private static final long MAX_INPUT_BYTES = 2L << 30;
  /**
   * Used only as the write limit of the Tika fallback handler.
   */
  private static final int MAX_EXTRACTED_CHARS = 20_000_000;
  /**
   * Checked with a pre-increment, so the 10,001st entry header is the one that fails.
   */
  private static final int MAX_ARCHIVE_ENTRIES = 10_000;
  /**
   * The same 2 GiB figure, compared with the running sum of declared uncompressed entry sizes.
   */
  private static final long MAX_ARCHIVE_UNCOMPRESSED = 2L << 30;
  /**
   * Matched with endsWith on the lower-cased name, so "Setup.EXE" and "lib.min.js" are both
   * quarantined.
   */
  private static final Set<String> QUARANTINE_SUFFIXES = Set.of(".exe", ".dll", ".com",
      ".bat", ".cmd", ".ps1", ".msi", ".scr", ".js", ".vbs", ".jar");
  /**
   * An allowed suffix passes the unknown-format check even when the detected media type is not
   * recognized.
   */
  private static final Set<String> ALLOWED_SUFFIXES = Set.of(".pdf", ".doc", ".docx",
      ".ppt", ".pptx", ".xls", ".xlsx", ".png", ".jpg", ".jpeg", ".bmp", ".tif",
      ".tiff", ".gif", ".txt", ".md", ".html", ".htm", ".ics", ".msg", ".eml", ".zip",
      ".wav", ".m4a", ".mp3", ".mp4", ".mov", ".webm");
  /**
   * Created once by the synchronized tika() and reused; it serves only media type detection.
   */
  private Tika tika;

  private synchronized Tika tika() {
    if (tika == null) tika = new Tika();
    return tika;
  }

  public ExtractedContent process(Path stagedReadOnlyFile, String originalName)
      throws Exception {
    var source = stagedReadOnlyFile.toAbsolutePath().normalize();
    // The path must be an existing regular file of at most MAX_INPUT_BYTES; directories and
    // missing paths fail alike.
    if (!Files.isRegularFile(source) || Files.size(source) > MAX_INPUT_BYTES) {
      throw new IllegalArgumentException("staged input is missing or too large");
    }
    // Locale.ROOT keeps every suffix test below independent of the default locale.
    var lower = originalName.toLowerCase(Locale.ROOT);
    String mediaType;
    try (var detectionStream = Files.newInputStream(source)) {
      // Detection combines the leading bytes with the name hint, so a renamed executable can still
      // match by detected type.
      mediaType = tika().detect(detectionStream, originalName);
    }
    // Such inputs are never parsed: no parts, the original name as title, and quarantined set to
    // true.
    if (isQuarantined(lower, mediaType) || isUnknown(lower, mediaType)) {
      return new ExtractedContent(mediaType, originalName, List.of(), List.of(
          "该格式已隔离保存，不运行且不直接预览"), true);
    }
    // Archives are only listed and never reach the native or Tika parsers.
    if (isArchive(lower, mediaType))
      return inspectArchive(source, originalName, mediaType);
    // An empty list means no native handler for the suffix or no text found, such as an image-only
    // PDF; both fall through to Tika.
    var nativeParts = nativeStructure(source, lower);
    if (!nativeParts.isEmpty()) {
      return new ExtractedContent(mediaType, originalName, nativeParts, List.of(),
          false);
    }
    Metadata metadata = new Metadata();
    metadata.set("resourceName", originalName);
    var handler = new WriteOutContentHandler(MAX_EXTRACTED_CHARS);
    var parser = new AutoDetectParser();
    var context = new ParseContext();
    try (var input = TikaInputStream.get(source)) {
      parser.parse(input, handler, metadata, context);
    } catch (SAXException limit) {
      // Reaching the write limit keeps the text extracted so far
      if (!WriteLimitReachedException.isWriteLimitReached(limit)) throw limit;
    } catch (TikaException failure) {
      // Parser failures become IllegalArgumentException with the cause kept; I/O errors propagate
      // unchanged.
      throw new IllegalArgumentException("document parser rejected the input", failure);
    }
    var text = handler.toString();
    // Takes the Dublin Core title when present and non-blank, else the original file name.
    var title = metadata.get("dc:title");
    if (title == null || title.isBlank()) title = originalName;
    // All text becomes one TEXT part anchored at page 1; blank text gives no parts but still
    // quarantined false.
    List<ExtractedContent.Part> parts = text.isBlank() ? List.of()
        : List.of(new ExtractedContent.Part("TEXT", language(text), text,
            new AssetLocator.Document(1, null, null), 1.0));
    return new ExtractedContent(mediaType, title, parts, List.of(), false);
  }

  /**
   * Reads only entry headers through ZipInputStream and never writes entries out; any rejected
   * entry aborts the whole archive.
   */
  private static ExtractedContent inspectArchive(
      Path source, String originalName, String mediaType
  ) throws Exception {
    var manifest = new ArrayList<String>();
    long totalSize = 0;
    int entries = 0;
    try (var zip = new ZipInputStream(Files.newInputStream(
        source), StandardCharsets.UTF_8)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (++entries > MAX_ARCHIVE_ENTRIES)
          throw new IllegalArgumentException("archive contains too many entries");
        // Backslashes become slashes so Windows-style names face the same checks and are listed
        // that way.
        var name = entry.getName().replace('\\', '/');
        // Rejects absolute names, drive-letter names like "C:x" and any ".." segment: "a/../b"
        // fails, "a..b" passes.
        if (name.startsWith("/") || name.matches(
            "^[A-Za-z]:.*") || List.of(name.split("/")).contains(".."))
          throw new IllegalArgumentException("archive entry attempts path traversal");
        // Only positive declared sizes are added, and addExact throws ArithmeticException instead
        // of wrapping.
        if (entry.getSize() > 0)
          totalSize = Math.addExact(totalSize, entry.getSize());
        if (totalSize > MAX_ARCHIVE_UNCOMPRESSED)
          throw new IllegalArgumentException("archive expansion limit exceeded");
        manifest.add(name);
      }
    }
    // The manifest is one newline-joined part, in archive order, with language "und".
    return new ExtractedContent(mediaType, originalName, List.of(
        new ExtractedContent.Part("ARCHIVE_MANIFEST", "und", String.join(
            "\n", manifest), new AssetLocator.ContainerEntry("archive-manifest",
            ""), 1.0)), List.of("压缩包仅列出安全清单；嵌套内容按需独立隔离处理"), false);
  }

  /**
   * Dispatches on the name suffix alone, not the detected media type; other suffixes get an empty
   * list.
   */
  private static List<ExtractedContent.Part> nativeStructure(Path source, String lower)
      throws Exception {
    if (lower.endsWith(".pdf")) return pdfParts(source);
    if (lower.endsWith(".docx")) return docxParts(source);
    if (lower.endsWith(".pptx")) return pptxParts(source);
    if (lower.endsWith(".ppt")) return pptParts(source);
    if (lower.endsWith(".xlsx") || lower.endsWith(".xls")) return sheetParts(source);
    return List.of();
  }

  /**
   * One stripper is reused with start and end set to the same 1-based page, so each part holds one
   * page and its locator records that page.
   */
  private static List<ExtractedContent.Part> pdfParts(Path source) throws Exception {
    var result = new ArrayList<ExtractedContent.Part>();
    try (PDDocument document = Loader.loadPDF(source.toFile())) {
      var stripper = new PDFTextStripper();
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        var text = stripper.getText(document).strip();
        if (!text.isBlank()) result.add(new ExtractedContent.Part("PDF_PAGE", language(
            text), text, new AssetLocator.Document(page, null, null), 1.0));
      }
    }
    return List.copyOf(result);
  }

  /**
   * Paragraphs are numbered by position, blank ones included, so paragraphs "A", "" and "B" give
   * indices 0 and 2.
   */
  private static List<ExtractedContent.Part> docxParts(Path source) throws Exception {
    var result = new ArrayList<ExtractedContent.Part>();
    try (var input = Files.newInputStream(
        source); var document = new XWPFDocument(input)) {
      int index = 0;
      for (var each : document.getParagraphs()) {
        var text = each.getText().strip();
        if (!text.isBlank()) result.add(new ExtractedContent.Part("WORD_PARAGRAPH",
            language(text), text, new AssetLocator.Document(1, index, null), 1.0));
        index++;
      }
      // Tables continue the numbering after the last paragraph
      for (var table : document.getTables()) {
        var text = table.getText().strip();
        // Here index advances only for non-blank tables, so after three paragraphs the first two
        // non-blank tables get 3 and 4 even with a blank table between them.
        if (!text.isBlank()) result.add(new ExtractedContent.Part("WORD_TABLE", language(
            text), text, new AssetLocator.Document(1, index++, null), 1.0));
      }
    }
    return List.copyOf(result);
  }

  /**
   * Each slide becomes one part joining its non-blank text shapes with newlines; locator slide
   * numbers are 1-based.
   */
  private static List<ExtractedContent.Part> pptxParts(Path source) throws Exception {
    var result = new ArrayList<ExtractedContent.Part>();
    try (var input = Files.newInputStream(
        source); var slides = new XMLSlideShow(input)) {
      for (int index = 0; index < slides.getSlides().size(); index++) {
        var text = slides.getSlides().get(index).getShapes().stream().filter(
            XSLFTextShape.class::isInstance).map(
            XSLFTextShape.class::cast).map(XSLFTextShape::getText).filter(
            value -> value != null && !value.isBlank()).collect(
            Collectors.joining("\n"));
        if (!text.isBlank()) result.add(new ExtractedContent.Part("SLIDE", language(
            text), text, new AssetLocator.Slide(index + 1, null), 1.0));
      }
    }
    return List.copyOf(result);
  }

  /**
   * The same per-slide scheme as pptxParts, read through HSLF for the older binary format.
   */
  private static List<ExtractedContent.Part> pptParts(Path source) throws Exception {
    var result = new ArrayList<ExtractedContent.Part>();
    try (var input = Files.newInputStream(
        source); var slides = new HSLFSlideShow(input)) {
      for (int index = 0; index < slides.getSlides().size(); index++) {
        var text = slides.getSlides().get(index).getShapes().stream().filter(
            HSLFTextShape.class::isInstance).map(
            HSLFTextShape.class::cast).map(HSLFTextShape::getText).filter(
            value -> value != null && !value.isBlank()).collect(
            Collectors.joining("\n"));
        if (!text.isBlank()) result.add(new ExtractedContent.Part("SLIDE", language(
            text), text, new AssetLocator.Slide(index + 1, null), 1.0));
      }
    }
    return List.copyOf(result);
  }

  /**
   * Each sheet with a non-blank formatted cell becomes one part of "address<TAB>value" lines plus
   * the cells' bounding range: values at B2 and D5 give B2:D5.
   */
  private static List<ExtractedContent.Part> sheetParts(
      Path source
  ) throws Exception {
    var result = new ArrayList<ExtractedContent.Part>();
    var formatter = new DataFormatter();
    try (var input = Files.newInputStream(
        source); Workbook workbook = WorkbookFactory.create(input)) {
      for (Sheet sheet : workbook) {
        var text = new StringBuilder();
        // The sentinel bounds are replaced by the first non-blank cell, and the text.isEmpty check
        // keeps untouched sentinels from reaching CellRangeAddress.
        int firstRow = Integer.MAX_VALUE;
        int lastRow = -1;
        int firstColumn = Integer.MAX_VALUE;
        int lastColumn = -1;
        for (var row : sheet) {
          for (Cell cell : row) {
            var value = formatter.formatCellValue(cell);
            if (!value.isBlank()) {
              text.append(cell.getAddress().formatAsString()).append("\t").append(
                  value).append('\n');
              firstRow = Math.min(firstRow, cell.getRowIndex());
              lastRow = Math.max(lastRow, cell.getRowIndex());
              firstColumn = Math.min(firstColumn, cell.getColumnIndex());
              lastColumn = Math.max(lastColumn, cell.getColumnIndex());
            }
          }
        }
        if (!text.isEmpty()) {
          var range = new CellRangeAddress(firstRow, lastRow,
              firstColumn, lastColumn).formatAsString();
          result.add(new ExtractedContent.Part("SHEET", language(text.toString()),
              text.toString(), new AssetLocator.Sheet(sheet.getSheetName(),
              range), 1.0));
        }
      }
    }
    return List.copyOf(result);
  }

  /**
   * Either a blocked suffix or a detected executable or shell-script media type is enough.
   */
  private static boolean isQuarantined(String lower, String mediaType) {
    return QUARANTINE_SUFFIXES.stream().anyMatch(
        lower::endsWith) || mediaType.equals(
        "application/x-dosexec") || mediaType.equals(
        "application/x-msdownload") || mediaType.equals("application/x-sh");
  }

  private static boolean isArchive(String lower, String mediaType) {
    return lower.endsWith(
        ".zip") || mediaType.equals("application/zip");
  }

  // A file extension outside the allow-list is unknown; without an extension
  // the detected media type decides
  private static boolean isUnknown(String lower, String mediaType) {
    var hasAllowed = ALLOWED_SUFFIXES.stream().anyMatch(lower::endsWith);
    // A dot after the last separator marks an extension, so "notes.xyz" is unknown at once while
    // "README" goes on to the media type test.
    var slash = Math.max(lower.lastIndexOf('/'), lower.lastIndexOf('\\'));
    if (lower.lastIndexOf('.') > slash && !hasAllowed) return true;
    var recognizedMedia = mediaType.equals("application/pdf") || mediaType.startsWith(
        "image/") || mediaType.startsWith("audio/") || mediaType.startsWith(
        "video/") || mediaType.startsWith("text/") || mediaType.equals(
        "message/rfc822") || mediaType.equals("text/calendar");
    // Reached only with an allowed suffix or no extension, and an allowed suffix alone passes.
    return !hasAllowed && !recognizedMedia;
  }

  // Counts Han characters in the first 4000 chars to tell Chinese from English
  private static String language(
      String text
  ) {
    int han = 0;
    for (int i = 0; i < Math.min(text.length(), 4000); i++)
      if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN)
        han++;
    // More than 20 Han characters means "zh": 21 gives "zh", while 20 or fewer, empty text
    // included, gives "en".
    return han > 20 ? "zh" : "en";
  }
}
