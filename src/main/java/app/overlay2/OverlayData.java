/*
 * An immutable snapshot of what the overlay panel shows: elapsed time, the event list and its
 * parse stats, optional audience and reply counters, balance, danmaku connection and toggle flags,
 * pause and interjection availability, and a status line with its level. Equality and hashing are
 * by value over all 22 fields. copy builds a variant with a new elapsed time or danmaku-enabled
 * flag and shares every other field with its source.
 */
package app.overlay2;

import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayData {
   public final long elapsedSec;
   public final List<OverlayEvent> events;
   public final QyEventParseStats eventStats;
   /**
    * These boxed counters and balanceHours may be null. equals treats null and 0 as different, but
    * hashCode gives both the value 0.
    */
   public final Integer onlineCount;
   public final Integer totalCount;
   public final Integer danmakuCount;
   public final Integer aiReplyCount;
   public final Integer questionCount;
   public final Integer replyAnsweredCount;
   public final Integer replyFreqCappedCount;
   public final Integer replyUnservedCount;
   public final Double balanceHours;
   public final boolean balancePermanent;
   /**
    * Has three states, true, false or null, and connectionText shows each with its own label.
    */
   public final Boolean danmakuConnected;
   public final boolean danmakuEnabled;
   public final boolean danmakuToggleAvailable;
   public final boolean paused;
   /**
    * The toggle-availability flags are stored apart from paused and danmakuEnabled, so either
    * state can be shown while its toggle is unavailable.
    */
   public final boolean pauseToggleAvailable;
   public final boolean interjectAvailable;
   /**
    * Must not be null; the default constructor fills it with a fixed prompt and sets
    * interjectAvailable to false.
    */
   public final String interjectUnavailableReason;
   public final String statusText;
   public final OverlayConnectionStatus statusLevel;

   /**
    * The starting snapshot has zero elapsed time and no events. Every counter, balanceHours and
    * danmakuConnected are null. Danmaku is enabled and its toggle is available; the overlay is not
    * paused, and the pause toggle and interjection are unavailable. The status text is empty and
    * the level is NORMAL.
    */
   public OverlayData() {
      this(0L, EmptyList.INSTANCE, new QyEventParseStats(0, 63), null, null, null, null, null, null, null, null, null, false, null, true, true, false, false, false, "先在高级配置里选插话音色", "", OverlayConnectionStatus.NORMAL);
   }

   /**
    * Throws, before any field is set, if events, eventStats, interjectUnavailableReason,
    * statusText or statusLevel is null; every other reference argument may be null. The list is
    * stored as given, so later changes to that list show through this snapshot.
    */
   public OverlayData(long elapsedSec, List events, QyEventParseStats eventStats, Integer onlineCount, Integer totalCount, Integer danmakuCount, Integer aiReplyCount, Integer questionCount, Integer replyAnsweredCount, Integer replyFreqCappedCount, Integer replyUnservedCount, Double balanceHours, boolean balancePermanent, Boolean danmakuConnected, boolean danmakuEnabled, boolean danmakuToggleAvailable, boolean paused, boolean pauseToggleAvailable, boolean interjectAvailable, String interjectUnavailableReason, String statusText, OverlayConnectionStatus statusLevel) {
      Intrinsics.checkNotNullParameter(events, "events");
      Intrinsics.checkNotNullParameter(eventStats, "eventStats");
      Intrinsics.checkNotNullParameter(interjectUnavailableReason, "interjectUnavailableReason");
      Intrinsics.checkNotNullParameter(statusText, "statusText");
      Intrinsics.checkNotNullParameter(statusLevel, "statusLevel");
      this.elapsedSec = elapsedSec;
      this.events = events;
      this.eventStats = eventStats;
      this.onlineCount = onlineCount;
      this.totalCount = totalCount;
      this.danmakuCount = danmakuCount;
      this.aiReplyCount = aiReplyCount;
      this.questionCount = questionCount;
      this.replyAnsweredCount = replyAnsweredCount;
      this.replyFreqCappedCount = replyFreqCappedCount;
      this.replyUnservedCount = replyUnservedCount;
      this.balanceHours = balanceHours;
      this.balancePermanent = balancePermanent;
      this.danmakuConnected = danmakuConnected;
      this.danmakuEnabled = danmakuEnabled;
      this.danmakuToggleAvailable = danmakuToggleAvailable;
      this.paused = paused;
      this.pauseToggleAvailable = pauseToggleAvailable;
      this.interjectAvailable = interjectAvailable;
      this.interjectUnavailableReason = interjectUnavailableReason;
      this.statusText = statusText;
      this.statusLevel = statusLevel;
   }

   // Copies data; a set mask bit keeps the old value (1: elapsedSec, 0x4000: danmakuEnabled).
   public static OverlayData copy(OverlayData data, long elapsedSec, boolean danmakuEnabled, int mask) {
      // Only elapsedSec and danmakuEnabled can change; all other fields, including the events list
      // reference, come from data. For example, copy(d, 42, false, 1) keeps d.elapsedSec and sets
      // danmakuEnabled to false, while copy(d, 42, false, 0x4001) returns a snapshot equal to d.
      long newElapsedSec = (mask & 1) != 0 ? data.elapsedSec : elapsedSec;
      List events = data.events;
      QyEventParseStats eventStats = data.eventStats;
      Integer onlineCount = data.onlineCount;
      Integer totalCount = data.totalCount;
      Integer danmakuCount = data.danmakuCount;
      Integer aiReplyCount = data.aiReplyCount;
      Integer questionCount = data.questionCount;
      Integer replyAnsweredCount = data.replyAnsweredCount;
      Integer replyFreqCappedCount = data.replyFreqCappedCount;
      Integer replyUnservedCount = data.replyUnservedCount;
      Double balanceHours = data.balanceHours;
      boolean balancePermanent = data.balancePermanent;
      Boolean danmakuConnected = data.danmakuConnected;
      boolean newDanmakuEnabled = (mask & 0x4000) != 0 ? data.danmakuEnabled : danmakuEnabled;
      boolean danmakuToggleAvailable = data.danmakuToggleAvailable;
      boolean paused = data.paused;
      boolean pauseToggleAvailable = data.pauseToggleAvailable;
      boolean interjectAvailable = data.interjectAvailable;
      String interjectUnavailableReason = data.interjectUnavailableReason;
      String statusText = data.statusText;
      OverlayConnectionStatus statusLevel = data.statusLevel;
      Intrinsics.checkNotNullParameter(events, "events");
      Intrinsics.checkNotNullParameter(eventStats, "eventStats");
      Intrinsics.checkNotNullParameter(interjectUnavailableReason, "interjectUnavailableReason");
      Intrinsics.checkNotNullParameter(statusText, "statusText");
      Intrinsics.checkNotNullParameter(statusLevel, "statusLevel");
      return new OverlayData(newElapsedSec, events, eventStats, onlineCount, totalCount, danmakuCount, aiReplyCount, questionCount, replyAnsweredCount, replyFreqCappedCount, replyUnservedCount, balanceHours, balancePermanent, danmakuConnected, newDanmakuEnabled, danmakuToggleAvailable, paused, pauseToggleAvailable, interjectAvailable, interjectUnavailableReason, statusText, statusLevel);
   }

   /**
    * Maps danmakuConnected to one of three fixed labels, for true, false and null. The comparison
    * is by value through Intrinsics.areEqual, so any Boolean object matches the first or second
    * case.
    */
   public String connectionText() {
      String text;
      if (Intrinsics.areEqual(this.danmakuConnected, Boolean.TRUE)) {
         text = "已连接";
      } else if (Intrinsics.areEqual(this.danmakuConnected, Boolean.FALSE)) {
         text = "当前未连接";
      } else {
         if (this.danmakuConnected != null) {
            throw new NoWhenBranchMatchedException();
         }

         text = "未知";
      }

      return text;
   }

   /**
    * Compares the fields in declaration order and returns false at the first mismatch. Nullable
    * fields go through Intrinsics.areEqual, so two nulls match. balanceHours uses Double.equals,
    * under which NaN equals NaN while 0.0 and -0.0 differ.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OverlayData)) {
         return false;
      } else {
         OverlayData data = (OverlayData)other;
         if (this.elapsedSec != data.elapsedSec) {
            return false;
         } else if (!Intrinsics.areEqual(this.events, data.events)) {
            return false;
         } else if (!Intrinsics.areEqual(this.eventStats, data.eventStats)) {
            return false;
         } else if (!Intrinsics.areEqual(this.onlineCount, data.onlineCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.totalCount, data.totalCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.danmakuCount, data.danmakuCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.aiReplyCount, data.aiReplyCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.questionCount, data.questionCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.replyAnsweredCount, data.replyAnsweredCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.replyFreqCappedCount, data.replyFreqCappedCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.replyUnservedCount, data.replyUnservedCount)) {
            return false;
         } else if (!Intrinsics.areEqual(this.balanceHours, data.balanceHours)) {
            return false;
         } else if (this.balancePermanent != data.balancePermanent) {
            return false;
         } else if (!Intrinsics.areEqual(this.danmakuConnected, data.danmakuConnected)) {
            return false;
         } else if (this.danmakuEnabled != data.danmakuEnabled) {
            return false;
         } else if (this.danmakuToggleAvailable != data.danmakuToggleAvailable) {
            return false;
         } else if (this.paused != data.paused) {
            return false;
         } else if (this.pauseToggleAvailable != data.pauseToggleAvailable) {
            return false;
         } else if (this.interjectAvailable != data.interjectAvailable) {
            return false;
         } else if (!Intrinsics.areEqual(this.interjectUnavailableReason, data.interjectUnavailableReason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.statusText, data.statusText)) {
            return false;
         } else {
            // statusLevel is an enum constant, so comparing identity also compares value.
            return this.statusLevel == data.statusLevel;
         }
      }
   }

   /**
    * Folds all 22 field hashes in declaration order with the usual multiply-by-31 step, and int
    * overflow simply wraps. Null references contribute 0. Every field that equals compares is
    * included, so equal snapshots hash alike.
    */
   public int hashCode() {
      // Long.hashCode XORs the high and low 32 bits, so an elapsedSec of 5 hashes to 5.
      int elapsedHash = Long.hashCode(this.elapsedSec);
      int eventsHash = this.events.hashCode();
      int statsHash = this.eventStats.hashCode();
      Integer count = this.onlineCount;
      // Starts at 0 and stays 0 when danmakuConnected is null.
      int connectedHash = 0;
      int onlineHash;
      if (count == null) {
         onlineHash = 0;
      } else {
         onlineHash = count.hashCode();
      }

      count = this.totalCount;
      int totalHash;
      if (count == null) {
         totalHash = 0;
      } else {
         totalHash = count.hashCode();
      }

      count = this.danmakuCount;
      int danmakuHash;
      if (count == null) {
         danmakuHash = 0;
      } else {
         danmakuHash = count.hashCode();
      }

      count = this.aiReplyCount;
      int aiReplyHash;
      if (count == null) {
         aiReplyHash = 0;
      } else {
         aiReplyHash = count.hashCode();
      }

      count = this.questionCount;
      int questionHash;
      if (count == null) {
         questionHash = 0;
      } else {
         questionHash = count.hashCode();
      }

      count = this.replyAnsweredCount;
      int answeredHash;
      if (count == null) {
         answeredHash = 0;
      } else {
         answeredHash = count.hashCode();
      }

      count = this.replyFreqCappedCount;
      int freqCappedHash;
      if (count == null) {
         freqCappedHash = 0;
      } else {
         freqCappedHash = count.hashCode();
      }

      count = this.replyUnservedCount;
      int unservedHash;
      if (count == null) {
         unservedHash = 0;
      } else {
         unservedHash = count.hashCode();
      }

      Double balance = this.balanceHours;
      int balanceHash;
      if (balance == null) {
         balanceHash = 0;
      } else {
         balanceHash = balance.hashCode();
      }

      // Boolean.hashCode gives 1231 for true and 1237 for false, so a false flag still changes the
      // result.
      int permanentHash = Boolean.hashCode(this.balancePermanent);
      Boolean connected = this.danmakuConnected;
      if (connected != null) {
         connectedHash = connected.hashCode();
      }

      int enabledHash = Boolean.hashCode(this.danmakuEnabled);
      int toggleAvailableHash = Boolean.hashCode(this.danmakuToggleAvailable);
      int pausedHash = Boolean.hashCode(this.paused);
      int pauseToggleHash = Boolean.hashCode(this.pauseToggleAvailable);
      int interjectHash = Boolean.hashCode(this.interjectAvailable);
      // With two fields a and b the fold is a * 31 + b; each further field multiplies the running
      // total by 31 and then adds its own hash.
      return ((((((((((((((((((((elapsedHash * 31 + eventsHash) * 31 + statsHash) * 31 + onlineHash) * 31 + totalHash) * 31 + danmakuHash) * 31 + aiReplyHash) * 31 + questionHash) * 31 + answeredHash) * 31 + freqCappedHash) * 31 + unservedHash) * 31 + balanceHash) * 31 + permanentHash) * 31 + connectedHash) * 31 + enabledHash) * 31 + toggleAvailableHash) * 31 + pausedHash) * 31 + pauseToggleHash) * 31 + interjectHash) * 31 + this.interjectUnavailableReason.hashCode()) * 31 + this.statusText.hashCode()) * 31 + this.statusLevel.hashCode();
   }

   @Override
   public String toString() {
      // Labels the output QyOverlayData rather than with this class's name, and prints null fields
      // as the text null.
      return "QyOverlayData(elapsedSec=" + this.elapsedSec + ", events=" + this.events + ", eventStats=" + this.eventStats + ", onlineCount=" + this.onlineCount + ", totalCount=" + this.totalCount + ", danmakuCount=" + this.danmakuCount + ", aiReplyCount=" + this.aiReplyCount + ", questionCount=" + this.questionCount + ", replyAnsweredCount=" + this.replyAnsweredCount + ", replyFreqCappedCount=" + this.replyFreqCappedCount + ", replyUnservedCount=" + this.replyUnservedCount + ", balanceHours=" + this.balanceHours + ", balancePermanent=" + this.balancePermanent + ", danmakuConnected=" + this.danmakuConnected + ", danmakuEnabled=" + this.danmakuEnabled + ", danmakuToggleAvailable=" + this.danmakuToggleAvailable + ", paused=" + this.paused + ", pauseToggleAvailable=" + this.pauseToggleAvailable + ", interjectAvailable=" + this.interjectAvailable + ", interjectUnavailableReason=" + this.interjectUnavailableReason + ", statusText=" + this.statusText + ", statusLevel=" + this.statusLevel + ")";
   }
}
