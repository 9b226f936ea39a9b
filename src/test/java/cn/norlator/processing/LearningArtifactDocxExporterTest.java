/*
 * Checks the Word export of a learning artifact by writing it into a temporary directory and
 * reading the paragraphs back with Apache POI. It covers the order of title, metadata, sources and
 * content, the bold styling of headings, the note written for an empty source list, and the
 * refusal of a target without a .docx suffix.
 */
package cn.norlator.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearningArtifactDocxExporterTest {
  @TempDir
  Path dir;

  /**
   * A fixed instant lets the expected timestamp be computed; the test formats it in the system
   * default zone as yyyy-MM-dd HH:mm.
   */
  private static final Instant CREATED = Instant.parse("2026-03-01T08:30:00Z");

  private static LearningArtifactView view(String content) {
    return new LearningArtifactView(LearningArtifactType.QUIZ, "第一章测验", content, CREATED);
  }

  private static List<XWPFParagraph> paragraphs(Path file) throws Exception {
    try (var input = Files.newInputStream(file); var document = new XWPFDocument(input)) {
      return document.getParagraphs();
    }
  }

  @Test
  void exportWritesTitleMetaSourcesAndContent() throws Exception {
    // The parent folders do not exist yet and the suffix is upper case, so this also checks that
    // the exporter creates the directories and accepts the suffix regardless of case.
    var target = dir.resolve("new/folder/Quiz.DOCX");
    var written = new LearningArtifactDocxExporter().export(
        view("# One\n## Two\n### Three\n  # x\nplain"), List.of("a.pdf", "b.pptx"), target);
    assertEquals(target, written);

    var paragraphs = paragraphs(target);
    var time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault()).format(CREATED);
    assertEquals(List.of("第一章测验", "类型：练习测验    生成时间：" + time, "来源资料",
            "• a.pdf", "• b.pptx", "学习内容", "One", "Two", "Three", "  # x", "plain"),
        paragraphs.stream().map(XWPFParagraph::getText).toList());
    // Boldness is read from each paragraph's first run: the title and both section headings are
    // bold, and lines starting with one to three '#' lose their marks and become bold, while '  #
    // x' stays literal because of its leading spaces.
    assertEquals(List.of(true, false, true, false, false, true, true, true, true, false, false),
        paragraphs.stream().map(each -> each.getRuns().get(0).isBold()).toList());
  }

  @Test
  void missingSourcesAreNoted() throws Exception {
    var target = dir.resolve("guide.docx");
    new LearningArtifactDocxExporter().export(view("text"), List.of(), target);
    // Index 3 is the paragraph right after the sources heading, where the bullets would otherwise
    // be.
    assertEquals("未记录来源资料", paragraphs(target).get(3).getText());
  }

  @Test
  void targetWithoutDocxSuffixIsRefused() {
    var target = dir.resolve("guide.pdf");
    assertThrows(IllegalArgumentException.class,
        () -> new LearningArtifactDocxExporter().export(view("text"), List.of(), target));
    // The refusal comes before anything is written, so no file appears.
    assertFalse(Files.exists(target));
  }
}
