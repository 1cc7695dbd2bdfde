package com.rendador.musicobject;

/**
 * Where a song rating came from: the user's own choice or an inference from adding a song to a
 * playlist, removing it, or listening to it.
 */
public enum EnumRatingSource {
    USER_SELECTION,
    INFERRED_ADD,
    INFERRED_REMOVE,
    INFERRED_LISTEN;
}
