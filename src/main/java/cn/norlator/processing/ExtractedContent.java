/*
 * Holds what extraction produced for one file: media type, title, located text parts, warnings and
 * a quarantine flag.
 */
package cn.norlator.processing;

import cn.norlator.core.student.AssetLocator;

import java.util.List;

public record ExtractedContent(
    String mediaType,
    String title,
    List<Part> parts,
    List<String> warnings,
    boolean quarantined
) {
  public ExtractedContent {
    // List.copyOf makes both lists unmodifiable and throws on a null list or element.
    parts = List.copyOf(parts);
    warnings = List.copyOf(warnings);
  }

  public record Part(
      String kind,
      String language,
      String text,
      AssetLocator locator,
      double confidence
  ) {
  }
}
