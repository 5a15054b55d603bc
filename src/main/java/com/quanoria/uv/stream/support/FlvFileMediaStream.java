package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.BoundedInputStream;
import com.quanoria.uv.amf.Amf0Reader;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides stream media retrieval for FLV files.
 */
public final class FlvFileMediaStream extends FileMediaStream implements IMediaStream {

    /**
     * An input stream.
     */
    private InputStream input;
    /**
     * A listener implementation.
     */
    private IMediaStream.IListener listener;
    /**
     * A timestamp.
     */
    private long lastAudioTimestamp;
    /**
     * A timestamp.
     */
    private long lastTimestamp;
    /**
     * A timestamp.
     */
    private long lastVideoTimestamp;
    /**
     * A tag processor instance.
     */
    private TagProcessor tagProcessor;

    /**
     * Class constructor.
     * 
     * @param file
     * @throws Exception on any error
     */
    public FlvFileMediaStream(final File file) throws Exception {
        // -1 is below the 128KB threshold, so this constructor always reads the file unbuffered.
        this(file, -1);
    }

    /**
     * Class constructor.
     * 
     * @param file
     * @param bufferSize buffer size, the input is not buffered if it is less than 128KB
     * @throws Exception on any error
     */
    public FlvFileMediaStream(final File file, final int bufferSize) throws Exception {
        super(file);

        // Any bufferSize under 131072 bytes, negatives included, gives a plain FileInputStream;
        // larger values become the BufferedInputStream buffer size.
        this.input = (bufferSize < 128 * 1024) ? new FileInputStream(file) : new BufferedInputStream(new FileInputStream(file), bufferSize);
        this.lastAudioTimestamp = 0;
        this.lastVideoTimestamp = 0;
        this.lastTimestamp = 0;
        this.tagProcessor = new TagProcessor();
        this.listener = null;

        // The header is consumed here so the first retrieve call starts at a tag. Any exception
        // from reading it closes the file and leaves the constructor.
        try {
            Flv.readHeader(this.input);
        } catch (IOException e) {
            this.input.close();
            throw e;
        }
    }

    /**
     * Class constructor.
     * 
     * @param file
     * @throws Exception on any error
     */
    public FlvFileMediaStream(final String file) throws Exception {
        this(new File(file));
    }

    /**
     * Class constructor.
     * 
     * @param file
     * @param bufferSize buffer size, the input is not buffered if it is less than 128KB
     * @throws Exception on any error
     */
    public FlvFileMediaStream(final String file, final int bufferSize) throws Exception {
        this(new File(file), bufferSize);
    }

    public void release() {
        try {
            // The null check lets release run more than once. Nulling the input makes later
            // retrieve calls return false.
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (IOException ioe) {
            // ignore
        }
        // The parent release runs even when close failed, because that IOException is swallowed.
        super.release();
    }

    /**
     * @see IMediaStream#retrieve(IMediaStream.IListener)
     */
    public boolean retrieve(final IMediaStream.IListener listener) {
        // After release this returns false without calling the listener.
        if (this.input == null) {
            return false;

        } else {
            // The listener is kept in a field because the tag processor callbacks reach it through
            // this field, not through an argument.
            this.listener = listener;

            try {
                // One call handles at most one tag. True means a tag was delivered and more may
                // follow.
                if (Flv.readTag(this.input, this.tagProcessor)) {
                    return true;

                } else {
                    // The end timestamp is that of the last tag read, or 0 if none was read.
                    listener.onEnd(this.lastTimestamp);
                    return false;
                }
            } catch (Exception e) {
                // Any failure here, including one thrown by a listener callback inside onTag, is
                // reported and ends this call with false.
                listener.onException(this.lastTimestamp, e);
                return false;
            }
        }
    }

    /**
     * Tag processor.
     */
    private final class TagProcessor extends Flv.TagProcessorAdapter {

        /**
         * Class constructor.
         */
        public TagProcessor() {
        }

        /**
         * Event processor.
         * 
         * @param tagType
         * @param tagSize
         * @param timestamp
         * @param input
         * @throws IOException on any input/output error
         */
        public void onTag(final int tagType, final int tagSize, final long timestamp, final InputStream input) throws IOException {
            // This is updated for every tag type so that onEnd and onException report the latest
            // position.
            lastTimestamp = timestamp;

            switch (tagType) {
                case 8: // audio
                    final ByteArray audioData = new ByteArray(tagSize);
                    // rtime is the gap from the previous tag of the same kind. For example, audio
                    // tags at 40 and 63 give 23. The first tag gets its full timestamp, since the
                    // last value starts at 0.
                    final MediaDataByteArray audio = new MediaDataByteArray((int)(timestamp - lastAudioTimestamp), timestamp, audioData);
                    input.read(audioData.array, audioData.offset, audioData.length);
                    lastAudioTimestamp = timestamp;
                    listener.onAudioData(audio);
                    break;

                case 9: // video
                    final ByteArray videoData = new ByteArray(tagSize);
                    final MediaDataByteArray video = new MediaDataByteArray((int)(timestamp - lastVideoTimestamp), timestamp, videoData);
                    input.read(videoData.array, videoData.offset, videoData.length);
                    lastVideoTimestamp = timestamp;
                    listener.onVideoData(video);
                    break;

                case 18: // script data
                    final BoundedInputStream metaInput = new BoundedInputStream(input, tagSize);
                    try {
                        // Failures while decoding the metadata or in onNotify are ignored, so a
                        // bad script tag does not stop playback.
                        // The body is two AMF0 values: the name, e.g. onMetaData, and its value.
                        final ReferenceTable refs = new AmfReferenceTable(false);
                        listener.onNotify(Amf0Reader.read(metaInput, refs, null), Amf0Reader.read(metaInput, refs, null));
                    } catch (Exception e) {
                        // ignore
                    }
                    // Bytes the decoder left unread are skipped, so the next read starts at the
                    // following tag.
                    final int available = metaInput.available();
                    if (available > 0) {
                        input.skip(available);
                    }
                    break;

                default:
                    // Other tag types are skipped whole.
                    final BoundedInputStream body = new BoundedInputStream(input, tagSize);
                    if (body.available() > 0) {
                        input.skip(body.available());
                    }
                    break;
            }
        }
    }
}
