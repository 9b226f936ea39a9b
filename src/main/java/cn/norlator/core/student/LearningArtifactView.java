/*
 * Immutable record of a generated artifact's kind, title, body text and creation time.
 */
package cn.norlator.core.student;

import java.time.Instant;

public record LearningArtifactView(
    LearningArtifactType type,
    String title,
    String content,
    Instant createdAt
) {
}
