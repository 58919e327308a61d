package com.torlarex.domain.media;

/** Domain-facing message-audio storage operations. */
public interface AudioAssetStore {
  /**
   * lang is an int language selector; the URL is stored per language.
   */
  void setAudioUrl(int lang, String url);
}
