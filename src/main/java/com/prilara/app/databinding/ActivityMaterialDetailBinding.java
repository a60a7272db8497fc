/*
 * Holds typed references to the views of the activity_material_detail layout, so callers reach
 * them without repeated lookups. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or hands an existing view tree straight to bind. bind
 * finds each required child by ID and throws at the first one absent; otherwise it passes every
 * child, with the root, to the private constructor, which only stores them. After that the object
 * only reads: getRoot gives the CoordinatorLayout to attach somewhere, and the public fields give
 * the children.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.prilara.app.R;

/**
 * Instances come only from bind, through the private constructor, so a binding that exists has
 * every field set to a view found in the tree. The references are fixed at bind time: if a child
 * is later removed or replaced in the hierarchy, the matching field still points at the old view.
 */
public final class ActivityMaterialDetailBinding implements ViewBinding {
  /**
   * The root the children were searched under, kept private and exposed through getRoot so that
   * the override can declare the concrete CoordinatorLayout type rather than plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Public final so callers use the views directly. Each one was resolved once in bind, and the
   * field type is the type bind required for that ID.
   */
  @NonNull
  public final MaterialButton btnCopySummary;

  @NonNull
  public final MaterialButton btnCopyTranscription;

  @NonNull
  public final MaterialButton btnExportAss;

  @NonNull
  public final MaterialButton btnExportSrt;

  @NonNull
  public final MaterialButton btnOptimizeSubtitle;

  @NonNull
  public final MaterialButton btnPlayAudio;

  @NonNull
  public final MaterialButton btnPolishRequest;

  @NonNull
  public final MaterialButton btnReprocess;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialButton btnTranscribeAudio;

  @NonNull
  public final MaterialButton btnTranslatePolish;

  @NonNull
  public final MaterialButton btnTranslateSummary;

  @NonNull
  public final MaterialButton btnTranslateTranscription;

  @NonNull
  public final ImageView ivContentType;

  @NonNull
  public final LinearLayout layoutAudioControls;

  @NonNull
  public final LinearLayout layoutEmptyState;

  @NonNull
  public final MaterialCardView layoutPolish;

  @NonNull
  public final MaterialCardView layoutSummary;

  @NonNull
  public final MaterialCardView layoutTranscription;

  @NonNull
  public final LinearLayout llChaptersContainer;

  @NonNull
  public final LinearLayout sectionChapters;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvChapterCount;

  @NonNull
  public final TextView tvContentType;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvPolishContent;

  @NonNull
  public final TextView tvPolishEmpty;

  @NonNull
  public final TextView tvPolishNative;

  @NonNull
  public final TextView tvSummaryContent;

  @NonNull
  public final TextView tvSummaryEmpty;

  @NonNull
  public final TextView tvSummaryNative;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTranscriptionContent;

  @NonNull
  public final TextView tvTranscriptionEmpty;

  @NonNull
  public final TextView tvTranscriptionNative;

  /**
   * Only stores its arguments. Every null check and type check has already happened in bind, which
   * is the only caller, so nothing here validates.
   */
  private ActivityMaterialDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnCopySummary, @NonNull MaterialButton btnCopyTranscription,
      @NonNull MaterialButton btnExportAss, @NonNull MaterialButton btnExportSrt,
      @NonNull MaterialButton btnOptimizeSubtitle, @NonNull MaterialButton btnPlayAudio,
      @NonNull MaterialButton btnPolishRequest, @NonNull MaterialButton btnReprocess,
      @NonNull MaterialButton btnShare, @NonNull MaterialButton btnTranscribeAudio,
      @NonNull MaterialButton btnTranslatePolish, @NonNull MaterialButton btnTranslateSummary,
      @NonNull MaterialButton btnTranslateTranscription, @NonNull ImageView ivContentType,
      @NonNull LinearLayout layoutAudioControls, @NonNull LinearLayout layoutEmptyState,
      @NonNull MaterialCardView layoutPolish, @NonNull MaterialCardView layoutSummary,
      @NonNull MaterialCardView layoutTranscription, @NonNull LinearLayout llChaptersContainer,
      @NonNull LinearLayout sectionChapters, @NonNull TabLayout tabs, @NonNull Toolbar toolbar,
      @NonNull TextView tvChapterCount, @NonNull TextView tvContentType, @NonNull TextView tvDate,
      @NonNull TextView tvDuration, @NonNull TextView tvFileSize, @NonNull TextView tvPolishContent,
      @NonNull TextView tvPolishEmpty, @NonNull TextView tvPolishNative,
      @NonNull TextView tvSummaryContent, @NonNull TextView tvSummaryEmpty,
      @NonNull TextView tvSummaryNative, @NonNull TextView tvTag, @NonNull TextView tvTitle,
      @NonNull TextView tvTranscriptionContent, @NonNull TextView tvTranscriptionEmpty,
      @NonNull TextView tvTranscriptionNative) {
    this.rootView = rootView;
    this.btnCopySummary = btnCopySummary;
    this.btnCopyTranscription = btnCopyTranscription;
    this.btnExportAss = btnExportAss;
    this.btnExportSrt = btnExportSrt;
    this.btnOptimizeSubtitle = btnOptimizeSubtitle;
    this.btnPlayAudio = btnPlayAudio;
    this.btnPolishRequest = btnPolishRequest;
    this.btnReprocess = btnReprocess;
    this.btnShare = btnShare;
    this.btnTranscribeAudio = btnTranscribeAudio;
    this.btnTranslatePolish = btnTranslatePolish;
    this.btnTranslateSummary = btnTranslateSummary;
    this.btnTranslateTranscription = btnTranslateTranscription;
    this.ivContentType = ivContentType;
    this.layoutAudioControls = layoutAudioControls;
    this.layoutEmptyState = layoutEmptyState;
    this.layoutPolish = layoutPolish;
    this.layoutSummary = layoutSummary;
    this.layoutTranscription = layoutTranscription;
    this.llChaptersContainer = llChaptersContainer;
    this.sectionChapters = sectionChapters;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.tvChapterCount = tvChapterCount;
    this.tvContentType = tvContentType;
    this.tvDate = tvDate;
    this.tvDuration = tvDuration;
    this.tvFileSize = tvFileSize;
    this.tvPolishContent = tvPolishContent;
    this.tvPolishEmpty = tvPolishEmpty;
    this.tvPolishNative = tvPolishNative;
    this.tvSummaryContent = tvSummaryContent;
    this.tvSummaryEmpty = tvSummaryEmpty;
    this.tvSummaryNative = tvSummaryNative;
    this.tvTag = tvTag;
    this.tvTitle = tvTitle;
    this.tvTranscriptionContent = tvTranscriptionContent;
    this.tvTranscriptionEmpty = tvTranscriptionEmpty;
    this.tvTranscriptionNative = tvTranscriptionNative;
  }

  /**
   * Returns the same object that was inflated or passed to bind, now typed as a CoordinatorLayout.
   * Attaching this root is what puts all the bound children on screen.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. The root therefore gets no layout parameters from a
   * parent, and the caller must add getRoot to a container or window itself.
   */
  @NonNull
  public static ActivityMaterialDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because addView is called
   * on it directly. When attachToParent is false, parent may be null or non-null.
   */
  @NonNull
  public static ActivityMaterialDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attachToParent is true, so the inflater never attaches the
    // view itself. A non-null parent still lets the root's layout attributes be turned into
    // parameters of the parent's kind, and the next step does the attaching.
    View root = inflater.inflate(R.layout.activity_material_detail, parent, false);
    // The root is added before bind runs. If bind then throws for a missing view, root has already
    // been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // An inflated tree goes through the same lookups as one passed in directly, so a layout that
    // lacks a required view fails here at inflate time.
    return bind(root);
  }

  /**
   * Throws a ClassCastException if rootView is not a CoordinatorLayout, because of the cast before
   * the constructor call. It throws a NullPointerException naming the ID if any required child is
   * absent. The lookups run in a fixed order, and that order decides which ID is reported when
   * several are missing.
   */
  @NonNull
  public static ActivityMaterialDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A labelled block, not a loop: a break jumps past the return to the throw below. At that
    // point id still holds the ID whose lookup just failed, which is what lets one message line
    // name the culprit.
    missingId: {
      // id is set before the search, not after it, so that a break leaves it holding this ID.
      id = R.id.btn_copy_summary;
      // findChildViewById searches the descendants of rootView. The generic result is cast to
      // MaterialButton at this assignment, so a view with this ID but of another class raises a
      // ClassCastException here rather than returning null.
      MaterialButton btnCopySummary = ViewBindings.findChildViewById(rootView, id);
      // Example: if btn_copy_summary is found but btn_copy_transcription is not, the second check
      // breaks out with id set to R.id.btn_copy_transcription, and no later lookup runs.
      if (btnCopySummary == null) {
        break missingId;
      }

      id = R.id.btn_copy_transcription;
      MaterialButton btnCopyTranscription = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyTranscription == null) {
        break missingId;
      }

      id = R.id.btn_export_ass;
      MaterialButton btnExportAss = ViewBindings.findChildViewById(rootView, id);
      if (btnExportAss == null) {
        break missingId;
      }

      id = R.id.btn_export_srt;
      MaterialButton btnExportSrt = ViewBindings.findChildViewById(rootView, id);
      if (btnExportSrt == null) {
        break missingId;
      }

      id = R.id.btn_optimize_subtitle;
      MaterialButton btnOptimizeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnOptimizeSubtitle == null) {
        break missingId;
      }

      id = R.id.btn_play_audio;
      MaterialButton btnPlayAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAudio == null) {
        break missingId;
      }

      id = R.id.btn_polish_request;
      MaterialButton btnPolishRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnPolishRequest == null) {
        break missingId;
      }

      id = R.id.btn_reprocess;
      MaterialButton btnReprocess = ViewBindings.findChildViewById(rootView, id);
      if (btnReprocess == null) {
        break missingId;
      }

      id = R.id.btn_share;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_transcribe_audio;
      MaterialButton btnTranscribeAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnTranscribeAudio == null) {
        break missingId;
      }

      id = R.id.btn_translate_polish;
      MaterialButton btnTranslatePolish = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslatePolish == null) {
        break missingId;
      }

      id = R.id.btn_translate_summary;
      MaterialButton btnTranslateSummary = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslateSummary == null) {
        break missingId;
      }

      id = R.id.btn_translate_transcription;
      MaterialButton btnTranslateTranscription = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslateTranscription == null) {
        break missingId;
      }

      id = R.id.iv_content_type;
      ImageView ivContentType = ViewBindings.findChildViewById(rootView, id);
      if (ivContentType == null) {
        break missingId;
      }

      id = R.id.layout_audio_controls;
      LinearLayout layoutAudioControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutAudioControls == null) {
        break missingId;
      }

      id = R.id.layout_empty_state;
      LinearLayout layoutEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyState == null) {
        break missingId;
      }

      // The three layout_ IDs below must be MaterialCardView, unlike layout_audio_controls and
      // layout_empty_state above, which must be LinearLayout. A plain LinearLayout under one of
      // these IDs fails the cast at the assignment.
      id = R.id.layout_polish;
      MaterialCardView layoutPolish = ViewBindings.findChildViewById(rootView, id);
      if (layoutPolish == null) {
        break missingId;
      }

      id = R.id.layout_summary;
      MaterialCardView layoutSummary = ViewBindings.findChildViewById(rootView, id);
      if (layoutSummary == null) {
        break missingId;
      }

      id = R.id.layout_transcription;
      MaterialCardView layoutTranscription = ViewBindings.findChildViewById(rootView, id);
      if (layoutTranscription == null) {
        break missingId;
      }

      id = R.id.ll_chapters_container;
      LinearLayout llChaptersContainer = ViewBindings.findChildViewById(rootView, id);
      if (llChaptersContainer == null) {
        break missingId;
      }

      id = R.id.section_chapters;
      LinearLayout sectionChapters = ViewBindings.findChildViewById(rootView, id);
      if (sectionChapters == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Requires the AppCompat Toolbar class imported above. A platform android.widget.Toolbar
      // with this ID would fail the cast.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_chapter_count;
      TextView tvChapterCount = ViewBindings.findChildViewById(rootView, id);
      if (tvChapterCount == null) {
        break missingId;
      }

      id = R.id.tv_content_type;
      TextView tvContentType = ViewBindings.findChildViewById(rootView, id);
      if (tvContentType == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_file_size;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tv_polish_content;
      TextView tvPolishContent = ViewBindings.findChildViewById(rootView, id);
      if (tvPolishContent == null) {
        break missingId;
      }

      id = R.id.tv_polish_empty;
      TextView tvPolishEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPolishEmpty == null) {
        break missingId;
      }

      id = R.id.tv_polish_native;
      TextView tvPolishNative = ViewBindings.findChildViewById(rootView, id);
      if (tvPolishNative == null) {
        break missingId;
      }

      id = R.id.tv_summary_content;
      TextView tvSummaryContent = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryContent == null) {
        break missingId;
      }

      id = R.id.tv_summary_empty;
      TextView tvSummaryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryEmpty == null) {
        break missingId;
      }

      id = R.id.tv_summary_native;
      TextView tvSummaryNative = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryNative == null) {
        break missingId;
      }

      id = R.id.tv_tag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_transcription_content;
      TextView tvTranscriptionContent = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptionContent == null) {
        break missingId;
      }

      id = R.id.tv_transcription_empty;
      TextView tvTranscriptionEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptionEmpty == null) {
        break missingId;
      }

      id = R.id.tv_transcription_native;
      TextView tvTranscriptionNative = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptionNative == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The arguments follow the
      // constructor's parameter order, so adding a view means changing both lists in step.
      return new ActivityMaterialDetailBinding((CoordinatorLayout) rootView, btnCopySummary,
          btnCopyTranscription, btnExportAss, btnExportSrt, btnOptimizeSubtitle, btnPlayAudio,
          btnPolishRequest, btnReprocess, btnShare, btnTranscribeAudio, btnTranslatePolish,
          btnTranslateSummary, btnTranslateTranscription, ivContentType, layoutAudioControls,
          layoutEmptyState, layoutPolish, layoutSummary, layoutTranscription, llChaptersContainer,
          sectionChapters, tabs, toolbar, tvChapterCount, tvContentType, tvDate, tvDuration,
          tvFileSize, tvPolishContent, tvPolishEmpty, tvPolishNative, tvSummaryContent,
          tvSummaryEmpty, tvSummaryNative, tvTag, tvTitle, tvTranscriptionContent,
          tvTranscriptionEmpty, tvTranscriptionNative);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // ID as a resource instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
