package com.jalvomex.nadadering.arenaofvalor;

/**
 * What Audio445034 and Audio445036 share: the fields that their twin helpers (_InfoCallback and
 * _ShowTrackRunnable) set, shown in dialog 2 as title, artist, album, genre, comment and file.
 */
abstract class DetailScreen extends AudioScreen {

  /** Set by the load listener for errors -1 and -3. */
  String loadErrorMessage;

  String detailTitle;
  String detailArtist;
  String detailAlbum;
  String detailGenre;
  String detailComment;
  String detailFile;
  boolean detailsShown;

  DetailScreen() {

    super(R.array.file_labels);
  }

  @Override
  String takeLoadError() {

    final String message = loadErrorMessage;
    loadErrorMessage = null;
    return message;
  }

  @Override
  String[] getTrackInfo() {

    return new String[] {detailTitle, detailArtist, detailAlbum, detailGenre, detailComment,
        detailFile};
  }
}
