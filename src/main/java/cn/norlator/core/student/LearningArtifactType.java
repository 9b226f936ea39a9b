/*
 * Kinds of learning material that an artifact view can be labelled as.
 */
package cn.norlator.core.student;

public enum LearningArtifactType {
  STUDY_GUIDE,
  CHAPTER_SUMMARY,
  FLASHCARD,
  QUIZ,
  PAPER_REVIEW,
  CONCEPT_MAP,
  REVIEW_NOTE
}
