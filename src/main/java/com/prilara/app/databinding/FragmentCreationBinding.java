/*
 * Binds thirty-seven views of the creation fragment layout under a FrameLayout root. They comprise
 * twenty buttons, two toggle groups, a card, two images, a confetti view from the konfetti
 * library, a nested scroll view, two spinners, a switch and seven text views. inflate builds the
 * view tree and passes its root to bind. bind looks up every id in a fixed alphabetical order and
 * builds the binding only when all are found. Otherwise it throws an exception naming the first
 * missing id, so every public field of an existing binding holds a view.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.prilara.app.R;

import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * Typed references to the views of fragment_creation. Every id sits directly in that layout (no
 * include), so each field is found by one lookup below the root.
 */
public final class FragmentCreationBinding implements ViewBinding {
  /**
   * The root is typed FrameLayout because bind casts the root it receives to that class; getRoot
   * hands it out with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAudioTranscribe;

  @NonNull
  public final MaterialButton btnBackToRecord;

  /**
   * btnBuf15, btnBuf30 and btnBuf60 are each found by their own id lookup, independent of
   * groupBuffer. The binding keeps separate references to the buttons and to the group.
   */
  @NonNull
  public final MaterialButton btnBuf15;

  @NonNull
  public final MaterialButton btnBuf30;

  @NonNull
  public final MaterialButton btnBuf60;

  @NonNull
  public final MaterialButton btnClearDataset;

  @NonNull
  public final MaterialButton btnDatasetCaptureOnly;

  @NonNull
  public final MaterialButton btnDatasetCaptureUpload;

  @NonNull
  public final MaterialButton btnEffectSelection;

  @NonNull
  public final MaterialButton btnGoHighlight;

  @NonNull
  public final MaterialButton btnPlayVideo;

  /**
   * The three quality buttons are likewise bound individually, next to the groupQuality reference;
   * the binding sets no checked state on any of them.
   */
  @NonNull
  public final MaterialButton btnQualityBalanced;

  @NonNull
  public final MaterialButton btnQualityHd;

  @NonNull
  public final MaterialButton btnQualityPower;

  @NonNull
  public final MaterialButton btnSaveToPc;

  @NonNull
  public final MaterialButton btnStartRecording;

  @NonNull
  public final MaterialButton btnTtsManagement;

  @NonNull
  public final MaterialButton btnVideoTranscribe;

  @NonNull
  public final MaterialButton btnViewHighlights;

  @NonNull
  public final MaterialButton btnVoiceSelection;

  @NonNull
  public final MaterialCardView cardRecordingResult;

  /**
   * A MaterialButtonToggleGroup is only stored here; any selection logic belongs to whoever uses
   * the binding.
   */
  @NonNull
  public final MaterialButtonToggleGroup groupBuffer;

  @NonNull
  public final MaterialButtonToggleGroup groupQuality;

  @NonNull
  public final ImageView ivRecordingIcon;

  @NonNull
  public final ImageView ivVideoThumbnail;

  /**
   * KonfettiView comes from the nl.dionsegijn.konfetti library. The layout must declare that class
   * under this id, or the lookup result will not fit this field.
   */
  @NonNull
  public final KonfettiView konfettiView;

  /**
   * The layout ids konfettiView and scrollView are written in camelCase, unlike the others. The
   * field names equal the ids and the R constants use the same spelling.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Both spinners are bound without adapters; the binding never fills or selects items.
   */
  @NonNull
  public final Spinner spinnerCurrentGame;

  @NonNull
  public final Spinner spinnerSampleStep;

  @NonNull
  public final SwitchMaterial switchOcr;

  /**
   * The seven TextView fields are plain references; the binding never writes their text.
   */
  @NonNull
  public final TextView tvHighlightCount;

  @NonNull
  public final TextView tvManualMarks;

  @NonNull
  public final TextView tvRecordingStatus;

  @NonNull
  public final TextView tvStateExports;

  @NonNull
  public final TextView tvStateRecording;

  @NonNull
  public final TextView tvStateTriggers;

  @NonNull
  public final TextView tvVideoDuration;

  /**
   * The parameters follow bind's lookup order. Many share the type MaterialButton or TextView, so
   * swapping two of them still compiles but wires the wrong view to a field.
   */
  private FragmentCreationBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAudioTranscribe, @NonNull MaterialButton btnBackToRecord,
      @NonNull MaterialButton btnBuf15, @NonNull MaterialButton btnBuf30,
      @NonNull MaterialButton btnBuf60, @NonNull MaterialButton btnClearDataset,
      @NonNull MaterialButton btnDatasetCaptureOnly,
      @NonNull MaterialButton btnDatasetCaptureUpload, @NonNull MaterialButton btnEffectSelection,
      @NonNull MaterialButton btnGoHighlight, @NonNull MaterialButton btnPlayVideo,
      @NonNull MaterialButton btnQualityBalanced, @NonNull MaterialButton btnQualityHd,
      @NonNull MaterialButton btnQualityPower, @NonNull MaterialButton btnSaveToPc,
      @NonNull MaterialButton btnStartRecording, @NonNull MaterialButton btnTtsManagement,
      @NonNull MaterialButton btnVideoTranscribe, @NonNull MaterialButton btnViewHighlights,
      @NonNull MaterialButton btnVoiceSelection, @NonNull MaterialCardView cardRecordingResult,
      @NonNull MaterialButtonToggleGroup groupBuffer,
      @NonNull MaterialButtonToggleGroup groupQuality, @NonNull ImageView ivRecordingIcon,
      @NonNull ImageView ivVideoThumbnail, @NonNull KonfettiView konfettiView,
      @NonNull NestedScrollView scrollView, @NonNull Spinner spinnerCurrentGame,
      @NonNull Spinner spinnerSampleStep, @NonNull SwitchMaterial switchOcr,
      @NonNull TextView tvHighlightCount, @NonNull TextView tvManualMarks,
      @NonNull TextView tvRecordingStatus, @NonNull TextView tvStateExports,
      @NonNull TextView tvStateRecording, @NonNull TextView tvStateTriggers,
      @NonNull TextView tvVideoDuration) {
    // Each field is assigned once here and is final afterwards, so a binding always points at the
    // views found when bind ran.
    this.rootView = rootView;
    this.btnAudioTranscribe = btnAudioTranscribe;
    this.btnBackToRecord = btnBackToRecord;
    this.btnBuf15 = btnBuf15;
    this.btnBuf30 = btnBuf30;
    this.btnBuf60 = btnBuf60;
    this.btnClearDataset = btnClearDataset;
    this.btnDatasetCaptureOnly = btnDatasetCaptureOnly;
    this.btnDatasetCaptureUpload = btnDatasetCaptureUpload;
    this.btnEffectSelection = btnEffectSelection;
    this.btnGoHighlight = btnGoHighlight;
    this.btnPlayVideo = btnPlayVideo;
    this.btnQualityBalanced = btnQualityBalanced;
    this.btnQualityHd = btnQualityHd;
    this.btnQualityPower = btnQualityPower;
    this.btnSaveToPc = btnSaveToPc;
    this.btnStartRecording = btnStartRecording;
    this.btnTtsManagement = btnTtsManagement;
    this.btnVideoTranscribe = btnVideoTranscribe;
    this.btnViewHighlights = btnViewHighlights;
    this.btnVoiceSelection = btnVoiceSelection;
    this.cardRecordingResult = cardRecordingResult;
    this.groupBuffer = groupBuffer;
    this.groupQuality = groupQuality;
    this.ivRecordingIcon = ivRecordingIcon;
    this.ivVideoThumbnail = ivVideoThumbnail;
    this.konfettiView = konfettiView;
    this.scrollView = scrollView;
    this.spinnerCurrentGame = spinnerCurrentGame;
    this.spinnerSampleStep = spinnerSampleStep;
    this.switchOcr = switchOcr;
    this.tvHighlightCount = tvHighlightCount;
    this.tvManualMarks = tvManualMarks;
    this.tvRecordingStatus = tvRecordingStatus;
    this.tvStateExports = tvStateExports;
    this.tvStateRecording = tvStateRecording;
    this.tvStateTriggers = tvStateTriggers;
    this.tvVideoDuration = tvVideoDuration;
  }

  /**
   * The return type narrows ViewBinding's View to FrameLayout, so callers can use the root without
   * a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout params that fit it, while false leaves the actual add
    // to the branch below.
    View root = inflater.inflate(R.layout.fragment_creation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // addView runs before bind, so a missing view throws with the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCreationBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress. After a break it identifies the view that
    // was missing.
    int id;
    // A break leaves this labelled block and skips the return, falling through to the error lines
    // after it.
    missingId: {
      // The lookups run alphabetically by id name. When several views are missing, only the first
      // one in this order is reported.
      id = R.id.btn_audio_transcribe;
      MaterialButton btnAudioTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTranscribe == null) {
        break missingId;
      }

      id = R.id.btn_back_to_record;
      MaterialButton btnBackToRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToRecord == null) {
        break missingId;
      }

      id = R.id.btn_buf_15;
      MaterialButton btnBuf15 = ViewBindings.findChildViewById(rootView, id);
      if (btnBuf15 == null) {
        break missingId;
      }

      id = R.id.btn_buf_30;
      MaterialButton btnBuf30 = ViewBindings.findChildViewById(rootView, id);
      if (btnBuf30 == null) {
        break missingId;
      }

      id = R.id.btn_buf_60;
      MaterialButton btnBuf60 = ViewBindings.findChildViewById(rootView, id);
      if (btnBuf60 == null) {
        break missingId;
      }

      id = R.id.btn_clear_dataset;
      MaterialButton btnClearDataset = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDataset == null) {
        break missingId;
      }

      id = R.id.btn_dataset_capture_only;
      MaterialButton btnDatasetCaptureOnly = ViewBindings.findChildViewById(rootView, id);
      if (btnDatasetCaptureOnly == null) {
        break missingId;
      }

      id = R.id.btn_dataset_capture_upload;
      MaterialButton btnDatasetCaptureUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnDatasetCaptureUpload == null) {
        break missingId;
      }

      id = R.id.btn_effect_selection;
      MaterialButton btnEffectSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnEffectSelection == null) {
        break missingId;
      }

      id = R.id.btn_go_highlight;
      MaterialButton btnGoHighlight = ViewBindings.findChildViewById(rootView, id);
      if (btnGoHighlight == null) {
        break missingId;
      }

      id = R.id.btn_play_video;
      MaterialButton btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVideo == null) {
        break missingId;
      }

      id = R.id.btn_quality_balanced;
      MaterialButton btnQualityBalanced = ViewBindings.findChildViewById(rootView, id);
      if (btnQualityBalanced == null) {
        break missingId;
      }

      id = R.id.btn_quality_hd;
      MaterialButton btnQualityHd = ViewBindings.findChildViewById(rootView, id);
      if (btnQualityHd == null) {
        break missingId;
      }

      id = R.id.btn_quality_power;
      MaterialButton btnQualityPower = ViewBindings.findChildViewById(rootView, id);
      if (btnQualityPower == null) {
        break missingId;
      }

      id = R.id.btn_save_to_pc;
      MaterialButton btnSaveToPc = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveToPc == null) {
        break missingId;
      }

      id = R.id.btn_start_recording;
      MaterialButton btnStartRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRecording == null) {
        break missingId;
      }

      id = R.id.btn_tts_management;
      MaterialButton btnTtsManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnTtsManagement == null) {
        break missingId;
      }

      id = R.id.btn_video_transcribe;
      MaterialButton btnVideoTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoTranscribe == null) {
        break missingId;
      }

      id = R.id.btn_view_highlights;
      MaterialButton btnViewHighlights = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHighlights == null) {
        break missingId;
      }

      id = R.id.btn_voice_selection;
      MaterialButton btnVoiceSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSelection == null) {
        break missingId;
      }

      // Lookups are not limited to buttons; each step uses the same pattern of set id, search and
      // break when null.
      id = R.id.card_recording_result;
      MaterialCardView cardRecordingResult = ViewBindings.findChildViewById(rootView, id);
      if (cardRecordingResult == null) {
        break missingId;
      }

      id = R.id.group_buffer;
      MaterialButtonToggleGroup groupBuffer = ViewBindings.findChildViewById(rootView, id);
      if (groupBuffer == null) {
        break missingId;
      }

      id = R.id.group_quality;
      MaterialButtonToggleGroup groupQuality = ViewBindings.findChildViewById(rootView, id);
      if (groupQuality == null) {
        break missingId;
      }

      id = R.id.iv_recording_icon;
      ImageView ivRecordingIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRecordingIcon == null) {
        break missingId;
      }

      id = R.id.iv_video_thumbnail;
      ImageView ivVideoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoThumbnail == null) {
        break missingId;
      }

      id = R.id.konfettiView;
      // findChildViewById returns whatever view has the id. If that view is of another class, this
      // assignment throws ClassCastException instead of the missing-view exception.
      KonfettiView konfettiView = ViewBindings.findChildViewById(rootView, id);
      if (konfettiView == null) {
        break missingId;
      }

      // The field type is NestedScrollView, so the view under this id must be that class or a
      // subclass.
      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.spinner_current_game;
      Spinner spinnerCurrentGame = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCurrentGame == null) {
        break missingId;
      }

      id = R.id.spinner_sample_step;
      Spinner spinnerSampleStep = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSampleStep == null) {
        break missingId;
      }

      id = R.id.switch_ocr;
      // SwitchMaterial is the Material switch; the binding does not read or set its checked state.
      SwitchMaterial switchOcr = ViewBindings.findChildViewById(rootView, id);
      if (switchOcr == null) {
        break missingId;
      }

      id = R.id.tv_highlight_count;
      TextView tvHighlightCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHighlightCount == null) {
        break missingId;
      }

      id = R.id.tv_manual_marks;
      TextView tvManualMarks = ViewBindings.findChildViewById(rootView, id);
      if (tvManualMarks == null) {
        break missingId;
      }

      id = R.id.tv_recording_status;
      TextView tvRecordingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingStatus == null) {
        break missingId;
      }

      id = R.id.tv_state_exports;
      TextView tvStateExports = ViewBindings.findChildViewById(rootView, id);
      if (tvStateExports == null) {
        break missingId;
      }

      id = R.id.tv_state_recording;
      TextView tvStateRecording = ViewBindings.findChildViewById(rootView, id);
      if (tvStateRecording == null) {
        break missingId;
      }

      id = R.id.tv_state_triggers;
      TextView tvStateTriggers = ViewBindings.findChildViewById(rootView, id);
      if (tvStateTriggers == null) {
        break missingId;
      }

      // This is the last lookup; once it passes, all thirty-seven views have been found.
      id = R.id.tv_video_duration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      // The arguments must stay in the constructor's parameter order. A mismatch between two views
      // of the same type would compile and silently swap them.
      return new FragmentCreationBinding((FrameLayout) rootView,
          btnAudioTranscribe, btnBackToRecord, btnBuf15, btnBuf30, btnBuf60, btnClearDataset,
          btnDatasetCaptureOnly, btnDatasetCaptureUpload, btnEffectSelection, btnGoHighlight,
          btnPlayVideo, btnQualityBalanced, btnQualityHd, btnQualityPower, btnSaveToPc,
          btnStartRecording, btnTtsManagement, btnVideoTranscribe, btnViewHighlights,
          btnVoiceSelection, cardRecordingResult, groupBuffer, groupQuality, ivRecordingIcon,
          ivVideoThumbnail, konfettiView, scrollView, spinnerCurrentGame, spinnerSampleStep,
          switchOcr, tvHighlightCount, tvManualMarks, tvRecordingStatus, tvStateExports,
          tvStateRecording, tvStateTriggers, tvVideoDuration);
    }
    // For example, if tv_video_duration is absent, the message ends with "id/tv_video_duration".
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than returning null or a partial binding, so callers need no null checks
    // on the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
