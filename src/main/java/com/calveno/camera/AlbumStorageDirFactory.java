package com.calveno.camera;

import java.io.File;

/**
 * Factory class for creating a directory where photos are to be placed.
 */
public abstract class AlbumStorageDirFactory {
    /**
     * Returns a path only; the implementations here never create the directory on disk.
     */
    public abstract File getAlbumStorageDir(String albumName);
}
