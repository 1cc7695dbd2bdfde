package com.rendador.musicobject.dto.impl;

/**
 * Column conversions shared by the DTO constructors that load a row.
 */
final class DTOColumns {
    private DTOColumns() {
    }

    /**
     * Enums are stored by name; a null or unknown name (e.g. from an older schema) gives null.
     */
    static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
