/*
 * Exercises the document processor on small files that are built with PDFBox, Apache POI and
 * java.util.zip and written into a temporary directory. Each test writes a file through a Writer
 * lambda, passes it to one shared processor instance, and compares the extracted parts by kind,
 * language, text, locator and confidence. The cases are PDF pages, Word paragraphs and tables,
 * slides in both PowerPoint formats, spreadsheet cells, the Tika fallback, the text-length cap,
 * quarantine by file name, and zip manifests with their path and entry-count checks.
 */
package cn.norlator.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.AssetLocator;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDocumentProcessorTest {
  @TempDir
  Path dir;

  private final SafeDocumentProcessor processor = new SafeDocumentProcessor();

  /**
   * Lets the writing lambdas throw checked exceptions, which the java.util.function consumers
   * cannot do.
   */
  private interface Writer {
    void write(OutputStream output) throws Exception;
  }

  private Path file(String name, Writer writer) throws Exception {
    var path = dir.resolve(name);
    // The stream is closed before the path is returned, so the processor reads the complete file.
    try (var output = Files.newOutputStream(path)) {
      writer.write(output);
    }
    return path;
  }

  private ExtractedContent process(String name, Writer writer) throws Exception {
    // The file name is also passed as the display name given to the processor.
    return processor.process(file(name, writer), name);
  }

  @Test
  void pdfPagesWithTextBecomePartsAtTheirPage() throws Exception {
    var result = process("paper.pdf", output -> {
      try (var document = new PDDocument()) {
        // The null entry leaves page 2 blank: pages without text yield no part, and later pages
        // keep their real 1-based page numbers.
        for (var text : new String[] {"First page", null, "Third page"}) {
          var page = new PDPage();
          document.addPage(page);
          if (text == null) continue;
          try (var stream = new PDPageContentStream(document, page)) {
            stream.beginText();
            stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
            stream.newLineAtOffset(72, 700);
            stream.showText(text);
            stream.endText();
          }
        }
        document.save(output);
      }
    });
    assertEquals(List.of(
        new ExtractedContent.Part("PDF_PAGE", "en", "First page",
            new AssetLocator.Document(1, null, null), 1.0),
        new ExtractedContent.Part("PDF_PAGE", "en", "Third page",
            new AssetLocator.Document(3, null, null), 1.0)), result.parts());
    assertFalse(result.quarantined());
  }

  @Test
  void docxParagraphsAndTablesKeepTheirPositionAndLanguage() throws Exception {
    var chinese = "机器学习是人工智能的一个分支，它研究计算机怎样从数据中学习规律并做出预测。";
    var result = process("notes.docx", output -> {
      try (var document = new XWPFDocument()) {
        document.createParagraph().createRun().setText("Introduction");
        // This empty paragraph at body index 1 is dropped but still counted, so the Chinese
        // paragraph sits at index 2 and the table, which is in the same body sequence, sits at
        // index 3.
        document.createParagraph();
        document.createParagraph().createRun().setText(chinese);
        document.createTable(1, 1).getRow(0).getCell(0).setText("cell");
        document.write(output);
      }
    });
    assertEquals(List.of(
        new ExtractedContent.Part("WORD_PARAGRAPH", "en", "Introduction",
            new AssetLocator.Document(1, 0, null), 1.0),
        new ExtractedContent.Part("WORD_PARAGRAPH", "zh", chinese,
            new AssetLocator.Document(1, 2, null), 1.0),
        new ExtractedContent.Part("WORD_TABLE", "en", "cell",
            new AssetLocator.Document(1, 3, null), 1.0)), result.parts());
  }

  @Test
  void pptxSlidesJoinTheirTextShapes() throws Exception {
    var result = process("talk.pptx", output -> {
      try (var slides = new XMLSlideShow()) {
        var first = slides.createSlide();
        first.createTextBox().setText("Title");
        first.createTextBox().setText("Body");
        // The empty middle slide yields no part, so the last slide keeps number 3; the text boxes
        // of one slide are joined with a newline.
        slides.createSlide();
        slides.createSlide().createTextBox().setText("End");
        slides.write(output);
      }
    });
    assertEquals(List.of(
        new ExtractedContent.Part("SLIDE", "en", "Title\nBody",
            new AssetLocator.Slide(1, null), 1.0),
        new ExtractedContent.Part("SLIDE", "en", "End",
            new AssetLocator.Slide(3, null), 1.0)), result.parts());
  }

  @Test
  void pptSlidesJoinTheirTextShapes() throws Exception {
    var result = process("talk.ppt", output -> {
      try (var slides = new HSLFSlideShow()) {
        // With an empty first slide, the only part is reported as slide 2.
        slides.createSlide();
        var second = slides.createSlide();
        second.createTextBox().setText("Title");
        second.createTextBox().setText("Body");
        slides.write(output);
      }
    });
    assertEquals(List.of(new ExtractedContent.Part("SLIDE", "en", "Title\nBody",
        new AssetLocator.Slide(2, null), 1.0)), result.parts());
  }

  @Test
  void xlsxSheetsListCellsWithTheUsedRange() throws Exception {
    var result = process("data.xlsx", output -> {
      try (var workbook = new XSSFWorkbook()) {
        var sheet = workbook.createSheet("Scores");
        // Zero-based row 1, column 1 is B2 and row 4, column 3 is D5; the range runs from the
        // first to the last used cell, and 42 is printed without a decimal part.
        sheet.createRow(1).createCell(1).setCellValue(42);
        sheet.createRow(4).createCell(3).setCellValue("done");
        // A sheet with no cells yields no part.
        workbook.createSheet("Empty");
        workbook.write(output);
      }
    });
    // Each cell becomes its reference, a tab and its value, followed by a newline, including after
    // the last cell.
    assertEquals(List.of(new ExtractedContent.Part("SHEET", "en", "B2\t42\nD5\tdone\n",
        new AssetLocator.Sheet("Scores", "B2:D5"), 1.0)), result.parts());
  }

  @Test
  void otherAllowedFormatsGoThroughTika() throws Exception {
    var result = process("page.html", output -> output.write((
        "<html><head><title>Lecture</title></head>"
            + "<body><p>Hello world</p></body></html>").getBytes(StandardCharsets.UTF_8)));
    assertEquals("Lecture", result.title());
    assertEquals(1, result.parts().size());
    var part = result.parts().get(0);
    assertEquals("TEXT", part.kind());
    assertTrue(part.text().contains("Hello world"));
    assertEquals(new AssetLocator.Document(1, null, null), part.locator());
  }

  @Test
  void textPastTheCapKeepsWhatWasExtracted() throws Exception {
    var result = process("long.txt", output -> {
      // Each line is 100 ASCII characters, so 210,000 lines make 21,000,000 characters; the single
      // part is cut to exactly 20,000,000 instead of the file being rejected.
      var line = ("a".repeat(99) + "\n").getBytes(StandardCharsets.US_ASCII);
      for (int i = 0; i < 210_000; i++) output.write(line);
    });
    assertEquals(1, result.parts().size());
    assertEquals(20_000_000, result.parts().get(0).text().length());
  }

  @Test
  void executablesAndUnknownExtensionsAreQuarantined() throws Exception {
    // Both names get identical bytes, so only the name decides the quarantine, which gives no
    // parts and exactly one warning.
    for (var name : List.of("setup.exe", "notes.xyz")) {
      var result = process(name, output -> output.write(
          "MZ plain bytes".getBytes(StandardCharsets.US_ASCII)));
      assertTrue(result.quarantined(), name);
      assertEquals(List.of(), result.parts(), name);
      assertEquals(List.of("该格式已隔离保存，不运行且不直接预览"), result.warnings(), name);
    }
  }

  private Writer zip(String... names) {
    return output -> {
      try (var zip = new ZipOutputStream(output)) {
        for (var name : names) {
          zip.putNextEntry(new ZipEntry(name));
          // Names ending in '/' become directory entries with no data; every file entry holds the
          // same payload, and that payload must not appear in the manifest.
          if (!name.endsWith("/")) zip.write("secret".getBytes(StandardCharsets.UTF_8));
          zip.closeEntry();
        }
      }
    };
  }

  @Test
  void zipListsEntryNamesOnlyAndRefusesTraversal() throws Exception {
    var result = process("bundle.zip", zip("a.txt", "docs/", "docs/b.pdf"));
    assertEquals(1, result.parts().size());
    var part = result.parts().get(0);
    assertEquals("ARCHIVE_MANIFEST", part.kind());
    // The manifest lists only the entry names in archive order, joined by newlines with no
    // trailing newline.
    assertEquals("a.txt\ndocs/\ndocs/b.pdf", part.text());
    assertEquals(new AssetLocator.ContainerEntry("archive-manifest", ""), part.locator());

    // A parent-directory escape, a Unix absolute path and a Windows drive path are each refused;
    // the same evil.zip file is rewritten on every pass.
    for (var name : List.of("docs/../../evil.txt", "/etc/passwd", "C:\\evil.txt")) {
      var path = file("evil.zip", zip("a.txt", name));
      assertThrows(IllegalArgumentException.class, () -> processor.process(path, "evil.zip"),
          name);
    }
    // 10,001 distinct directory entries are refused as too many.
    var names = new String[10_001];
    for (int i = 0; i < names.length; i++) names[i] = i + "/";
    var crowded = file("crowded.zip", zip(names));
    assertThrows(IllegalArgumentException.class,
        () -> processor.process(crowded, "crowded.zip"));
  }
}
