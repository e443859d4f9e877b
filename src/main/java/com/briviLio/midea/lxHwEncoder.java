/*
 * Encodes frames drawn on an input surface to H.264 with MediaCodec and, when an output path is
 * given, writes them into an MP4 file together with the compressed audio of a given file. The
 * constructor starts the codec and the muxer. When the audio loads, it also starts an lxMp3ToPcm
 * thread that hands this object each source audio sample, and a drain thread pulls the encoded
 * video. Both threads meet in the synchronized onAddTrack and onWriteSampleData, which start the
 * muxer only once every expected track exists and drop samples until then. The same encoded frames
 * and codec config can also be pushed to a HwEncoderCallback. destroy ends input, stops both
 * threads, then releases the codec and the muxer.
 */
package com.briviLio.midea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class lxHwEncoder implements lxMp3ToPcm.Callback {

    private static final String TAG = "VideoEncoderCore";

    private static final String MIME_TYPE = "video/avc";        // H.264 Advanced Video

    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 1;           // 1 second between I-frames
    /**
     * 8,000,000 bits per second, so about 1 MB of video for each second recorded.
     */
    private static final int BIT_RATE = 8000000;

    /**
     * Public; written here only by the drain thread, which lowers it by one per released output
     * buffer and stops at zero.
     */
    public int EncoderCount = 0;
    /**
     * 0 before start and after destroy, 1 while encoding with the muxer not yet started, 2 once
     * the muxer has started; with no output path it never reaches 2. Volatile because the drain
     * and audio threads set or read it too.
     */
    private volatile int RecordState = 0;

    /**
     * -1 means this track has not written a sample yet. The first written sample's time becomes
     * the base, so the file starts near 0. For example, a first pts of 5,000,000 and a next pts of
     * 5,033,333 are written as 0 and 33,333.
     */
    private long vStartPtsUs = -1;
    private long aStartPtsUs = -1;

    /**
     * Optional receiver for encoded frames, codec config and the stop notice; read by the drain
     * thread, which sets it to null when its loop ends.
     */
    public HwEncoderCallback Interface = null;

    private MediaCodec mVEncoder;
    private MediaCodec.BufferInfo mVBufferInfo;
    /**
     * Indices returned by addTrack; -1 until that track's format has arrived, and samples for a -1
     * track are dropped.
     */
    private int mVTrackIndex = -1;
    private int mATrackIndex = -1;
    private Surface mInputSurface;
    private MediaMuxer mAVMuxer;
    private lxMp3ToPcm       mp3ToPcm = new lxMp3ToPcm();
    /**
     * True only when an output path was given and the audio file loaded; it makes the muxer wait
     * for the audio track as well as the video one.
     */
    private boolean          EnableAudio = false;

    public lxHwEncoder(int width, int height, String audioPath, String VideoPath) throws IOException {

        // A non-positive size is rejected before any codec is created, so nothing needs releasing.
        if (width <= 0 || height <= 0) {
            throw new ArithmeticException("lxHwEncoder Error!");
        }
        mVBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface means frames come in through the Surface from createInputSurface,
        // not through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mVEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mVEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        mInputSurface = mVEncoder.createInputSurface();
        mVEncoder.start();

        EnableAudio = false;
        mATrackIndex = -1;
        mVTrackIndex = -1;
        if(VideoPath != null) {
            File outputFile = new File(VideoPath);
            try {
                // On failure the codec and surface are released here, since the caller gets no
                // object to call destroy on.
                mAVMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                mVEncoder.release();
                mInputSurface.release();
                throw e;
            }

            // A null or empty path, or a file whose first track is not audio, leaves EnableAudio
            // false, and the video is recorded alone.
            if(!TextUtils.isEmpty(audioPath)) {
                if (mp3ToPcm.load(audioPath) == 0) {
                    // The audio thread starts before the drain thread and may add its track first;
                    // the muxer still waits for the video track.
                    mp3ToPcm.start(this);
                    EnableAudio = true;
                }
            }
        } else {
            mAVMuxer = null;
        }

        lgEThread = new lxEncoderThread();
        // Both set before start: a destroy that comes first still stops and joins the thread, and
        // the thread's RecordState = 2 (set once the codec reports its format) is not overwritten.
        lgEThread.IsRuning = 1;
        RecordState = 1;
        lgEThread.start();
    }

    /**
     * The encoder thread calls this for video, and the audio thread calls it for audio. MediaMuxer
     * accepts no new track after start, so start waits until every expected track is added.
     * Synchronized like onWriteSampleData, so the two threads add their tracks and start the muxer
     * once.
     */
    private synchronized void onAddTrack( MediaFormat format, boolean video) {

        // With no output file, or no format, nothing is added and RecordState stays 1.
        if (mAVMuxer == null || format == null){
            return;
        }

        if (video){
            // Resetting the base here means timestamps count from the first sample written after
            // this track was added.
            vStartPtsUs = -1;
            mVTrackIndex = mAVMuxer.addTrack(format);
        } else {
            aStartPtsUs = -1;
            mATrackIndex = mAVMuxer.addTrack(format);
        }

        // start the muxer once every expected track has been added
        if( EnableAudio ? mVTrackIndex != -1 && mATrackIndex != -1 : mVTrackIndex != -1 ){
           // Example with audio: a video format arriving first gives mVTrackIndex 0 and
           // mATrackIndex -1, so nothing starts; the audio format then gives 1 and the muxer
           // starts.
           mAVMuxer.start();
           RecordState = 2;
        }
    }

    private void onWriteSampleData(int TrackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo MbufferInfo) {

        synchronized (this){
            // Samples that arrive before the muxer starts, or for a track still at -1, are
            // dropped, not queued, so the file begins with the first sample after start.
            if(mAVMuxer == null || RecordState != 2 || TrackIndex < 0) {
                return;
            }

            // Position and limit frame exactly the sample bytes that writeSampleData takes.
            byteBuf.position(MbufferInfo.offset);
            byteBuf.limit(MbufferInfo.offset + MbufferInfo.size);

            if (TrackIndex == mVTrackIndex){
                if (vStartPtsUs == -1) {
                    vStartPtsUs = MbufferInfo.presentationTimeUs;
                }
                // This changes the caller's BufferInfo in place. The drain thread passes the
                // rebased time to lgHwEncoderH264 when the sample was written, and the codec's own
                // time when it was dropped.
                MbufferInfo.presentationTimeUs -= vStartPtsUs;
            } else if(TrackIndex == mATrackIndex){
                if (aStartPtsUs == -1) {
                    aStartPtsUs = MbufferInfo.presentationTimeUs;
                }
                MbufferInfo.presentationTimeUs -= aStartPtsUs;
            }

            mAVMuxer.writeSampleData(TrackIndex, byteBuf, MbufferInfo);
        }
    }


    public class lxEncoderThread extends Thread{
        public volatile int IsRuning = 0;
        public boolean hasError = false;

        @Override
        public void run() {
            // The array is fetched once and fetched again only on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] encoderOutputBuffers = mVEncoder.getOutputBuffers();
            while (IsRuning > 0) {
                try {
                    //另起线程去消费编码数据，一旦编码数据生成，立刻写入输出流
                    Thread.sleep(1);
                } catch (InterruptedException e) { }

                try {
                    // Waits up to 5,000 µs for an encoded buffer; mVBufferInfo is reused and
                    // refilled by each call.
                    int outputBufferIndex = mVEncoder.dequeueOutputBuffer(mVBufferInfo, 5000);

                    if (outputBufferIndex < 0) {
                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // continue skips the hasError reset at the end of the try block.
                            continue;
                        }
                        else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // not expected for an encoder
                            encoderOutputBuffers = mVEncoder.getOutputBuffers();
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The output format is reported before encoded frames and carries the
                            // config data that the muxer track needs.
                            MediaFormat format = mVEncoder.getOutputFormat();
                            onAddTrack( format, true);

                            if (Interface != null){

                                // For H.264, csd-0 and csd-1 hold the SPS and PPS; they are copied
                                // into fresh arrays, so the callback owns them.
                                ByteBuffer bb_sps = format.getByteBuffer("csd-0");
                                ByteBuffer bb_pps = format.getByteBuffer("csd-1");
                                byte[] a_sps = new byte[bb_sps.remaining()];
                                bb_sps.get(a_sps);
                                byte[] a_pps = new byte[bb_pps.remaining()];
                                bb_pps.get(a_pps);
                                Interface.lgHwEncoderSpsPps( a_sps, a_pps,
                                        format.getInteger(MediaFormat.KEY_WIDTH),
                                        format.getInteger(MediaFormat.KEY_HEIGHT)
                                         );
                            }

                        }
                    } else {
                        ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
                        if (outputBuffer == null) {
                            continue;
                        }

                        if ((mVBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // The codec config data was pulled out and fed to the muxer when we got
                            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                            mVBufferInfo.size = 0;
                        }

                        if (mVBufferInfo.size > 0) {
                            outputBuffer.position(mVBufferInfo.offset);
                            outputBuffer.limit(mVBufferInfo.offset + mVBufferInfo.size);

                            onWriteSampleData( mVTrackIndex, outputBuffer, mVBufferInfo);

                            // A flags value of 1 is a key frame alone and 0 is a plain frame; a
                            // buffer with any other flag, such as end of stream, goes to the muxer
                            // but not to the callback. The position is reset because
                            // onWriteSampleData moves it, and the limit still ends at offset +
                            // size.
                            if (Interface != null && (mVBufferInfo.flags == 1 || mVBufferInfo.flags == 0)) {
                                outputBuffer.position(mVBufferInfo.offset);
                                byte[] a_H264 = new byte[outputBuffer.remaining()];
                                outputBuffer.get(a_H264);
                                Interface.lgHwEncoderH264( a_H264, mVBufferInfo.presentationTimeUs, mVBufferInfo.flags );
                            }
                        }
                        // Released only after both the muxer and the callback have copied what
                        // they need.
                        mVEncoder.releaseOutputBuffer(outputBufferIndex, false);

                        if(EncoderCount > 0) {
                            EncoderCount--;
                        }

                        // The end-of-stream buffer asked for by EndOfInputStream ends the loop
                        // normally, so the stop notice below follows the last frame.
                        if ((mVBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;      // out of while
                        }
                    }

                    hasError = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the first failure of a run of failures reaches mErrCbk; hasError is
                    // cleared again by an iteration that reaches the end of the try block.
                    if(!hasError && mErrCbk != null){
                        mErrCbk.lxHwEncoderErrorCbk( lxHwEncoder.this );
                    }
                    hasError = true;
                }
            }

            // Runs whether the loop ended at end of stream or because destroy cleared IsRuning.
            if( Interface != null ) {
                Interface.lgHwEncoderStop();
            }

            Interface = null;
            // -1 marks a finished loop, so destroy does not join a thread that has already exited.
            IsRuning = -1;
        }
    }

    /**
     * Closes surface input on the codec, after which the drain thread sees the end-of-stream flag;
     * any exception is printed and swallowed, so destroy carries on.
     */
    public void EndOfInputStream(){
        try {
            if (mVEncoder != null) {
                mVEncoder.signalEndOfInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface HwEncoderCallback{
        /**
         * buff holds one encoded frame, pts its time in microseconds, and flag the codec buffer
         * flags, which are only 0 or 1 here.
         */
        public void lgHwEncoderH264(byte[] buff, long pts, int flag);
        public void lgHwEncoderSpsPps( byte[] arr_sps, byte[] arr_pps, int vw, int vh );
        public void lgHwEncoderStop();
    }

    public interface ErrCallback{
        public void lxHwEncoderErrorCbk( lxHwEncoder Obj );
    }
    /**
     * Called on the drain thread with the encoder that failed, once per run of consecutive
     * failures.
     */
    public ErrCallback mErrCbk = null;

    private lxEncoderThread lgEThread;

    /**
     * The drain thread is stopped and joined before the encoder is stopped, so it never dequeues
     * from a released codec. The muxer is stopped only if it started (RecordState 2).
     */
    public void destroy() {

        EndOfInputStream();
        // Stopping the audio joins its thread, so no audio sample reaches the muxer after it is
        // released below.
        mp3ToPcm.stop();

        if (lgEThread != null && lgEThread.IsRuning > 0) {
            try {
                // The end-of-stream buffer asked for above ends the loop once the last frames are
                // written; a codec that sends none within 500 ms is stopped below.
                lgEThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If the 500 ms wait ran out, clearing IsRuning and interrupting end the loop within
            // one dequeue timeout, and the join without a limit waits for that.
            lgEThread.IsRuning = 0;
            lgEThread.interrupt();
            try {
                lgEThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mVEncoder != null) {
            mVEncoder.stop();
            mVEncoder.release();
            mVEncoder = null;
        }

        if (mAVMuxer != null) {
            // MediaMuxer.stop throws on a muxer that never started, so it is called only in state
            // 2; release runs either way.
            if ( RecordState == 2 ) {
                mAVMuxer.stop();
            }
            mAVMuxer.release();
            mAVMuxer = null;
        }

        RecordState = 0;
        lgEThread = null;
        mInputSurface = null;
    }

    /**
     * The surface that frames are drawn onto; null after destroy.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    public int getRecordState() {
        return RecordState;
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        onAddTrack( format, false);
    }

    @Override
    public void onOutputBuffers(ByteBuffer byteBuf, MediaCodec.BufferInfo MbufferInfo) {
        onWriteSampleData( mATrackIndex, byteBuf, MbufferInfo);
    }
}
