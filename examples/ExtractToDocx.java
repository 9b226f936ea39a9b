/*
 * Command-line example that extracts text from the file named by the first argument and prints
 * each extracted part's kind, language, locator and text. It then joins every part's text with
 * newlines into one study-guide view and exports it as a Word document to the second argument,
 * with the input's file name as its only source.
 */
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.LearningArtifactDocxExporter;
import cn.norlator.processing.SafeDocumentProcessor;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Extracts an upload and writes its text as a study guide: ExtractToDocx INPUT OUTPUT.docx
 */
public final class ExtractToDocx {
  public static void main(String[] args) throws Exception {
    // Both arguments are required; if one is missing, this fails with
    // ArrayIndexOutOfBoundsException before any file is read.
    var input = Path.of(args[0]);
    var name = input.getFileName().toString();
    var content = new SafeDocumentProcessor().process(input, name);
    for (var part : content.parts()) {
      System.out.println(part.kind() + " " + part.language() + " " + part.locator());
      System.out.println(part.text());
    }
    var text = content.parts().stream().map(ExtractedContent.Part::text)
        .collect(Collectors.joining("\n"));
    var view = new LearningArtifactView(LearningArtifactType.STUDY_GUIDE, content.title(), text,
        Instant.now());
    System.out.println("Wrote " + new LearningArtifactDocxExporter().export(
        view, List.of(name), Path.of(args[1])));
  }
}
