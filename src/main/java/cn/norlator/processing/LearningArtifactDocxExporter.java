/*
 * Writes one learning artifact to a .docx file with Apache POI: a centred title, a line with the
 * type label and creation time, a source list, then the content body. export checks its arguments
 * and the extension, creates missing parent directories, adds paragraphs in reading order and
 * writes the document once at the end. text styles each run and typeLabel maps the type to a
 * Chinese label.
 */
package cn.norlator.processing;

import cn.norlator.core.student.LearningArtifactView;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public final class LearningArtifactDocxExporter {
  /**
   * Uses the JVM's default zone, so the same creation time prints differently on machines set to
   * different zones.
   */
  private static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  public Path export(
      LearningArtifactView artifact, List<String> sourceLabels, Path target
  ) throws Exception {
    var safeArtifact = Objects.requireNonNull(artifact, "artifact");
    var safeSources = Objects.requireNonNull(sourceLabels, "sourceLabels");
    var safeTarget = Objects.requireNonNull(target, "target");
    // The check ignores case: "Notes.DOCX" passes, while "notes.doc" is rejected before any file
    // is touched.
    if (!safeTarget.getFileName().toString().toLowerCase().endsWith(".docx")) {
      throw new IllegalArgumentException("导出文件必须使用 .docx 扩展名");
    }
    // Making the path absolute first gives a bare name like "a.docx" the working directory as its
    // parent.
    var parent = safeTarget.toAbsolutePath().getParent();
    if (parent != null) Files.createDirectories(parent);
    try (var document = new XWPFDocument();
        var output = Files.newOutputStream(safeTarget)) {
      var heading = document.createParagraph();
      heading.setAlignment(ParagraphAlignment.CENTER);
      text(heading, safeArtifact.title(), true, 18);

      var meta = document.createParagraph();
      text(meta, "类型："
              + typeLabel(safeArtifact) + "    生成时间："
              + TIME_FORMAT.format(safeArtifact.createdAt()), false,
          10);

      var sourceHeading = document.createParagraph();
      text(sourceHeading, "来源资料", true, 13);
      // An empty list still gets one placeholder line, so the section heading is never left bare.
      if (safeSources.isEmpty())
        text(document.createParagraph(), "未记录来源资料", false, 10);
      else
        for (var source : safeSources) text(document.createParagraph(), "• " + source,
            false, 10);

      var contentHeading = document.createParagraph();
      text(contentHeading, "学习内容", true, 13);
      // Lines starting with Markdown-style heading markers become bold headings
      for (var line : safeArtifact.content().split("\\R", -1)) {
        var paragraph = document.createParagraph();
        // The -1 split limit keeps trailing empty lines, so every line, blank ones included,
        // becomes its own paragraph with trailing spaces removed.
        var trimmed = line.stripTrailing();
        // The marker and its space are cut off: "## Intro" becomes bold 12-point "Intro", but
        // "#Intro" or "#### x" stay plain 11-point text with the hashes.
        if (trimmed.startsWith("### ")) text(paragraph, trimmed.substring(4), true, 11);
        else if (trimmed.startsWith("## ")) text(paragraph, trimmed.substring(3), true, 12);
        else if (trimmed.startsWith("# ")) text(paragraph, trimmed.substring(2), true, 13);
        else text(paragraph, trimmed, false, 11);
      }
      document.write(output);
    }
    return safeTarget;
  }

  /**
   * Null text becomes an empty run; size is in points and every run uses the same font family.
   */
  private static void text(
      XWPFParagraph paragraph, String value, boolean bold, int size
  ) {
    var run = paragraph.createRun();
    run.setText(value == null ? "" : value);
    run.setBold(bold);
    run.setFontFamily("Microsoft YaHei");
    run.setFontSize(size);
  }

  private static String typeLabel(LearningArtifactView artifact) {
    // There is no default branch, so each artifact type value needs its own case here.
    return switch (artifact.type()) {
      case STUDY_GUIDE -> "学习指南";
      case CHAPTER_SUMMARY -> "章节摘要";
      case FLASHCARD -> "闪卡";
      case QUIZ -> "练习测验";
      case PAPER_REVIEW -> "论文精读";
      case CONCEPT_MAP -> "概念关系提纲";
      case REVIEW_NOTE -> "复习笔记";
    };
  }
}
