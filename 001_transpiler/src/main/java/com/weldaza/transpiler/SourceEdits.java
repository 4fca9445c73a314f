/*
 * Stores replacements against one fixed source text and applies them only when asked. render
 * splices replacement strings into the text. artifact does the same into a CompilationArtifact,
 * passing each edit's origin offset along. Edits are kept in insertion order and sorted by
 * position only when they are applied.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.SourceRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

final class SourceEdits {
  private final SourceText source;
  private static final class Edit { final SourceRange range; final String replacement; final int origin; Edit(SourceRange range, String replacement, int origin) { this.range = range; this.replacement = replacement; this.origin = origin; } }
  private final List<Edit> edits = new ArrayList<>();

  SourceEdits(String source) { this.source = new SourceText(source); }

  /**
   * An insertion gets origin -1; a replacement uses its own start offset as origin.
   */
  void replace(SourceRange range, String replacement) { replace(range, replacement, range.length() == 0 ? -1 : range.start()); }

  void replace(SourceRange range, String replacement, int origin) {
    source.checkRange(range);
    Objects.requireNonNull(replacement);
    for (Edit edit : edits) {
      SourceRange existing = edit.range;
      // Also rejects an insertion strictly inside an existing replacement, or a replacement
      // enclosing an earlier insertion. For example, an insertion at 5 is refused against a
      // replacement of 3..8, while one at 3 or 8 is accepted.
      boolean interior = range.length() == 0 && existing.start() < range.start() && range.start() < existing.end()
          || existing.length() == 0 && range.start() < existing.start() && existing.start() < range.end();
      if (range.overlaps(existing) || interior) throw new IllegalStateException("Overlapping transformation edits: " + existing + " and " + range);
    }
    edits.add(new Edit(range, replacement, origin));
  }

  /**
   * Appending is an empty-range insertion at the end of the text.
   */
  void append(String text) { replace(SourceRange.at(source.length()), text); }

  String render() { return render(new SourceRange(0, source.length())); }

  /**
   * The cursor copies the untouched text between consecutive edits, then the tail after the last
   * edit.
   */
  String render(SourceRange range) { StringBuilder out = new StringBuilder(); int cursor = range.start();
    for (Edit edit : ordered(range)) { out.append(source.text(), cursor, edit.range.start()).append(edit.replacement); cursor = edit.range.end(); }
    return out.append(source.text(), cursor, range.end()).toString();
  }

  private List<Edit> ordered(SourceRange range) { source.checkRange(range); List<Edit> ordered = new ArrayList<>();
    // Only edits lying wholly inside the range are applied.
    for (Edit edit : edits) if (range.contains(edit.range)) ordered.add(edit);
    // Sorting by start and then end puts an insertion at 5 (5..5) before a replacement of 5..8, so
    // the inserted text comes first.
    ordered.sort(Comparator.comparingInt((Edit e) -> e.range.start()).thenComparingInt(e -> e.range.end())); return ordered; }

  CompilationArtifact artifact(CompilationArtifact input) { return artifact(input, new SourceRange(0, source.length())); }

  private CompilationArtifact artifact(CompilationArtifact input, SourceRange range) { List<Edit> ordered = ordered(range);
    CompilationArtifact.Builder out = new CompilationArtifact.Builder(); int cursor = range.start();
    for (Edit edit : ordered) { out.slice(input, cursor, edit.range.start()).replacement(edit.replacement, input.origin(edit.origin)); cursor = edit.range.end(); }
    return out.slice(input, cursor, range.end()).build(); }
}
