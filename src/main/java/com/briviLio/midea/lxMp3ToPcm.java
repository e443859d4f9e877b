/*
 * Reads the first track of an audio file, decodes it with MediaCodec and plays the PCM through an
 * AudioTrack on a thread of its own. Before each compressed sample goes to the decoder, a copy of
 * it is handed to a Callback, and the callback has already been given the track format, so a
 * listener can mux the original audio. Call load first, then start with a callback; stop ends the
 * thread and waits for it. A finished run releases the decoder and extractor, so another start
 * needs a new load.
 */
package com.briviLio.midea;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lxMp3ToPcm {

    private static final String TAG = "xxh lxMp3ToPcm";
    /**
     * Timeout for each dequeue call, in microseconds: 5 ms.
     */
    private static final int TIMEOUT_US = 5000;

    private MediaExtractor  mExtractor; //音频提取器，视频视频分离器
    private MediaCodec      mDecoder;
    private MediaFormat     mFormat;
    public Callback         mCallback = null;
    private int             mSampleRate = 0 ;
    /**
     * mState is 0 when idle, 1 after start and 2 while decoding; the thread sets it back to 0 when
     * it ends.
     */
    private int             mChannel = 0, mState = 0;
    private long            mDurationUs = 0;

    private Thread mThread = null;

    /**
     * Set by stop and read by the decoding thread on each pass, hence volatile; the thread made by
     * start clears it before decoding.
     */
    private volatile boolean eosReceived = false;

    private void     decodeAndPlay()
    {
        mState = 2;
        int channelConfiguration = mChannel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // Stereo is chosen only for exactly two channels, and any other count plays as mono. In
        // MODE_STREAM a write blocks until its data is queued, so with the minimum buffer the loop
        // runs at about playback speed.
        final int minSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                channelConfiguration, AudioFormat.ENCODING_PCM_16BIT,
                minSize, AudioTrack.MODE_STREAM);

        track.play();

        // Reused for every sample handed to the callback, so a receiver must use the bytes before
        // returning; it holds samples of up to 1 MiB.
        ByteBuffer bufferTmp = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo bufferInfoTmp = new MediaCodec.BufferInfo();

        if (mCallback != null){
            // The track format is sent before any sample, so the receiver can add its track first.
            mCallback.onFormatChanged( mFormat );
        }

        //获取解码器所有输入输出包 数组
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
        //设定  编码  输出配置信息
        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        // Set once END_OF_STREAM is queued: the decoder takes no input after it.
        boolean inputEos = false;

        try {
            while ( !eosReceived ) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) { }

                //获取可用的input index
                //意味着-1一直等到获取到可用的，这里如果填0，表示拿不到不等待，立即返回
                // Without a free input buffer, the output is still drained below.
                int index = inputEos ? -1 : mDecoder.dequeueInputBuffer(TIMEOUT_US);

                if (index >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[index];

                    //读取数据
                    int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
                    //当读完所有的数据之后，调用extractor.readSampleData 会返回-1
                    if (sampleSize < 0) {
                        // An empty buffer flagged END_OF_STREAM is queued once. The loop ends
                        // when the decoder echoes that flag on an output buffer.
                        mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                    } else {
                        //获取当前队列的已播放时长，传递给queueInputBuffer，该时间会回调给mediaCallback
                        long presentationTimeUs = mExtractor.getSampleTime();
                        if (mCallback != null) {
                            bufferTmp.clear();
                            // The sample is copied through a temporary array into bufferTmp, which
                            // then holds it at offset 0; the info gives that offset, the size and
                            // the file time.
                            byte[] tempBuf = new byte[sampleSize];
                            inputBuffer.get( tempBuf );
                            bufferTmp.put( tempBuf );
                            bufferInfoTmp.set(0, sampleSize, presentationTimeUs, 0);
                            mCallback.onOutputBuffers( bufferTmp, bufferInfoTmp );
                        }

                        //原型public final void queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags)
                        mDecoder.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0);
                        // advance moves to the next sample only after this one has been queued.
                        mExtractor.advance();
                    }
                }

                // Output is polled on every pass, including after input has ended, so decoded
                // audio keeps draining until the end-of-stream buffer comes out.
                int outputBufferIndex = mDecoder.dequeueOutputBuffer(outBuffInfo, TIMEOUT_US);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // setPlaybackRate takes a frame rate in Hz, so playback follows a changed
                        // sample rate, for example from 44100 to 48000.
                        track.setPlaybackRate( mDecoder.getOutputFormat().getInteger( MediaFormat.KEY_SAMPLE_RATE) );
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        outputBuffers = mDecoder.getOutputBuffers();
                        break;
                    default:
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        // outBuffInfo.size bytes from offset are the decoded 16-bit PCM, copied
                        // out before the buffer goes back to the codec.
                        final byte[] chunk = new byte[outBuffInfo.size];
                        outputBuffer.position(outBuffInfo.offset);
                        outputBuffer.get(chunk); // Read the buffer all at once
                        track.write(chunk, 0, chunk.length); // AudioTrack write data
                        outputBuffer.clear();
                        mDecoder.releaseOutputBuffer(outputBufferIndex, false);

                        break;
                }
                // outBuffInfo keeps the flags of the last real buffer, so the end-of-stream check
                // passes right after that buffer has been played.
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        } catch (Exception e) {
            // A codec error ends playback; what follows still releases everything.
            e.printStackTrace();
        }

        // Runs whether the loop ended at end of stream, by stop, or by an exception.
        track.stop();//停止播放
        track.release();//释放资源

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        // mDecoder is now null, so start returns -1 until load is called again.
        mState = 0;
    }

    private void readAudioFormat(MediaFormat format) {

        if (format == null) {
            return;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/")) {
            return;
        }

        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);//采样率
        mChannel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//音频通道
        mDurationUs = format.getLong(MediaFormat.KEY_DURATION);//时间
    }

    public interface Callback{
        public void onFormatChanged( MediaFormat format );
        public void onOutputBuffers( ByteBuffer byteBuf, MediaCodec.BufferInfo MbufferInfo );
    }

    /**
     * Returns 0 on success, -1 for a null url, -2 when the first track is not audio, and -3 when
     * opening the file or creating the decoder throws IOException.
     */
    public int load(String url){
        if(url == null){
            return -1;
        }

        try {
            ///初始化媒体提取器
            mExtractor = new MediaExtractor();
            // 设置资源路径
            mExtractor.setDataSource(url);
            // Only track 0 is examined; a file whose audio is on another track is refused.
            mFormat = mExtractor.getTrackFormat(0 /* index */);
            String mime = mFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/")) {
                // selecting only for audio track index
                mExtractor.release();
                mExtractor = null;
                return -2 ;
            }
            mExtractor.selectTrack(0 /* index */);
            readAudioFormat(mFormat);

            mDecoder = MediaCodec.createDecoderByType(mime);
            // With no surface, the decoded PCM comes back in output ByteBuffers.
            mDecoder.configure(mFormat, null, null, 0 ); // 0 表示它为解码器
            mDecoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Only the extractor is released here; mFormat and the values read above stay set.
            if (mExtractor != null){
                mExtractor.release();
                mExtractor = null;
            }
            return -3;
        }
        return 0;
    }

    /**
     * 开始播放
     */
    public int start( Callback callback){
        // Returns -1 unless load succeeded and no finished run has released the decoder since.
        if( mDecoder == null ) {
            return -1;
        }
        mCallback = callback;
        mState = 1;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                eosReceived = false;
                decodeAndPlay();
            }
        });
        mThread.start();
        return 0;
    }

    public int state(){
        return mState;
    }

    public void stop(){

        // Setting the flag ends the loop at its next check; interrupt cuts the 5 ms sleep short.
        eosReceived = true;
        if( mThread != null ) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callback is cleared only after the join, so no callback runs once stop returns.
        mCallback = null;
    }
}
