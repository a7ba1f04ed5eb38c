/*
 * A single entry in the overlay feed, with its one-line display form. describe adds a local
 * HH:mm:ss prefix when timeMs is positive, then chooses the line through EventKindMap. A null kind
 * gives the raw source, status and text; a mapped kind gives an actor or label phrase with a
 * cleaned text preview. actorName and textPreview both strip control characters through
 * OverlayText and trim before falling back. Equality, hashing and toString cover all nine fields.
 */
package app.overlay2;

import app.text.OverlayText;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OverlayEvent {
   public final String eventId;
   public final long timeMs;
   public final EventKind kind;
   public final String source;
   public final String status;
   public final String text;
   public final String stage;
   public final String safeActor;
   public final boolean textTruncated;

   // Set bits in defaults select default values: 8 source, 16 status, 64 stage, 128 safeActor, 256 textTruncated.
   public OverlayEvent(String eventId, long timeMs, EventKind kind, String source, String status, String text, String stage, String safeActor, boolean textTruncated, int defaults) {
      // The source and status defaults are applied before the null checks, so with bit 8 or 16 set
      // a null argument becomes an empty string instead of throwing. text has no default and must
      // not be null.
      if ((defaults & 8) != 0) {
         source = "";
      }

      if ((defaults & 16) != 0) {
         status = "";
      }

      Intrinsics.checkNotNullParameter(source, "source");
      Intrinsics.checkNotNullParameter(status, "status");
      Intrinsics.checkNotNullParameter(text, "text");
      String stageValue = stage;
      String actorValue = safeActor;
      boolean truncatedValue = textTruncated;
      // stage, safeActor and textTruncated are not null-checked; their defaults are null, null and
      // false.
      if ((defaults & 64) != 0) {
         stageValue = null;
      }

      if ((defaults & 128) != 0) {
         actorValue = null;
      }

      if ((defaults & 256) != 0) {
         truncatedValue = false;
      }

      this.eventId = eventId;
      this.timeMs = timeMs;
      this.kind = kind;
      this.source = source;
      this.status = status;
      this.text = text;
      this.stage = stageValue;
      this.safeActor = actorValue;
      this.textTruncated = truncatedValue;
   }

   /**
    * Returns safeActor after cleaning and trimming, or a fixed fallback label when it is null or
    * ends up empty, for example when it holds only spaces and control characters.
    */
   public final String actorName() {
      String actor = this.safeActor;
      if (actor == null) {
         actor = "";
      }

      String cleaned = OverlayText.stripControlChars(actor);
      String name = StringsKt.trim(cleaned).toString();
      if (name.length() == 0) {
         name = "观众";
      }

      return name;
   }

   /**
    * Returns null, not an empty string, when nothing is left after cleaning and trimming, and
    * describe then picks its shorter label. Otherwise it passes the preview and textTruncated to
    * OverlayText.truncate.
    */
   public final String textPreview() {
      String preview = OverlayText.stripControlChars(this.text);
      preview = StringsKt.trim(preview).toString();
      if (preview.length() == 0) {
         preview = null;
      } else {
         preview = OverlayText.truncate(preview, this.textTruncated);
      }

      return preview;
   }

   public final String describe() {
      String prefix;
      if (this.timeMs > 0L) {
         // Formats in the default time zone, and Locale.ROOT keeps the pattern's output the same
         // whatever the user's locale. A timeMs of 0 or less gives no prefix.
         prefix = Intrinsics.stringPlus(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(this.timeMs)), " ");
      } else {
         prefix = "";
      }

      EventKind eventKind = this.kind;
      int kindCase;
      if (eventKind == null) {
         // -1 marks a null kind and selects the raw bracketed source, status and text form.
         kindCase = -1;
      } else {
         // A kind whose table slot is 0 reaches the default branch and throws
         // NoWhenBranchMatchedException.
         kindCase = EventKindMap.ordinalCases[eventKind.ordinal()];
      }

      String line;
      switch(kindCase) {
      case -1: {
         StringBuilder builder = new StringBuilder("[");
         builder.append(this.source);
         builder.append("] ");
         builder.append(this.status);
         builder.append(' ');
         builder.append(this.text);
         line = builder.toString();
         break;
      }
      case 1:
         line = this.actorName() + " 进入直播间";
         break;
      case 2:
         line = this.actorName() + " 点赞";
         break;
      case 3: {
         // For example, a null safeActor with text hi gives the fallback label, a separator and
         // hi; with blank text the line is the actor name alone.
         String preview = this.textPreview();
         if (preview != null) {
            line = this.actorName() + "：" + preview;
            break;
         }

         line = this.actorName();
         break;
      }
      case 4: {
         String preview = this.textPreview();
         if (preview != null) {
            line = "AI回复：" + preview;
            break;
         }

         line = "AI回复";
         break;
      }
      case 5: {
         String preview = this.textPreview();
         if (preview != null) {
            line = "话术段：" + preview;
            break;
         }

         line = "话术段状态更新";
         break;
      }
      case 6: {
         String preview = this.textPreview();
         if (preview != null) {
            line = "报时：" + preview;
            break;
         }

         line = "报时";
         break;
      }
      default:
         throw new NoWhenBranchMatchedException();
      }

      return Intrinsics.stringPlus(prefix, line);
   }

   /**
    * Compares all nine fields: kind by identity, which is enough for an enum, and stage and
    * safeActor allowing nulls.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OverlayEvent)) {
         return false;
      } else {
         OverlayEvent event = (OverlayEvent)other;
         if (!Intrinsics.areEqual(this.eventId, event.eventId)) {
            return false;
         } else if (this.timeMs != event.timeMs) {
            return false;
         } else if (this.kind != event.kind) {
            return false;
         } else if (!Intrinsics.areEqual(this.source, event.source)) {
            return false;
         } else if (!Intrinsics.areEqual(this.status, event.status)) {
            return false;
         } else if (!Intrinsics.areEqual(this.text, event.text)) {
            return false;
         } else if (!Intrinsics.areEqual(this.stage, event.stage)) {
            return false;
         } else if (!Intrinsics.areEqual(this.safeActor, event.safeActor)) {
            return false;
         } else {
            return this.textTruncated == event.textTruncated;
         }
      }
   }

   /**
    * Uses the same 31-based fold as the other value types here. A null kind, stage or safeActor
    * contributes 0, while eventId, source, status and text are dereferenced directly.
    */
   public int hashCode() {
      int eventIdHash = this.eventId.hashCode();
      int timeHash = Long.hashCode(this.timeMs);
      EventKind eventKind = this.kind;
      int actorHash = 0;
      int kindHash;
      if (eventKind == null) {
         kindHash = 0;
      } else {
         kindHash = eventKind.hashCode();
      }

      int sourceHash = this.source.hashCode();
      int statusHash = this.status.hashCode();
      int textHash = this.text.hashCode();
      String value = this.stage;
      int stageHash;
      if (value == null) {
         stageHash = 0;
      } else {
         stageHash = value.hashCode();
      }

      value = this.safeActor;
      if (value != null) {
         actorHash = value.hashCode();
      }

      int truncatedHash = Boolean.hashCode(this.textTruncated);
      return (((((((eventIdHash * 31 + timeHash) * 31 + kindHash) * 31 + sourceHash) * 31 + statusHash) * 31 + textHash) * 31 + stageHash) * 31 + actorHash) * 31 + truncatedHash;
   }

   @Override
   public String toString() {
      // Labels the output QyOverlayEvent and prints eventId under the name id.
      return "QyOverlayEvent(id=" + this.eventId + ", timeMs=" + this.timeMs + ", kind=" + this.kind + ", source=" + this.source + ", status=" + this.status + ", text=" + this.text + ", stage=" + this.stage + ", safeActor=" + this.safeActor + ", textTruncated=" + this.textTruncated + ")";
   }
}
