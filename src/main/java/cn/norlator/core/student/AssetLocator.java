package cn.norlator.core.student;

/**
 * Where an extracted part came from inside its source file.
 */
public sealed interface AssetLocator {
  record Document(int page, Integer paragraph, Integer line) implements AssetLocator {
  }

  record Slide(int slide, Integer shape) implements AssetLocator {
  }

  record Sheet(String sheet, String range) implements AssetLocator {
  }

  record ContainerEntry(String container, String entry) implements AssetLocator {
  }
}
