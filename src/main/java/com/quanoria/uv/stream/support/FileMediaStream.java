package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;

import java.io.File;

/**
 * Base for media streams read from a file.
 */
public abstract class FileMediaStream implements IMediaStream {

    /**
     * The file.
     */
    private final File file;

    /**
     * Class constructor.
     * 
     * @param file
     */
    protected FileMediaStream(final File file) {
        // The file is kept as given; nothing is opened or checked here.
        this.file = file;
    }

    /**
     * Returns the file.
     * 
     * @return file
     */
    public File getFile() {
        return this.file;
    }

    /**
     * @see IMediaStream#release()
     */
    public void release() {
        // nothing is held here; subclasses close their input before calling this
    }
}
