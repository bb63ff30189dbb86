/*
 * Opens an MMS-over-HTTP connection, strips the MMS packet framing from the raw bytes to rebuild a
 * plain ASF stream, feeds that to the Native WMA decoder and writes the decoded audio into the
 * streamer's output stream. run buffers 20000 raw bytes, parses them with initMms and doMms,
 * starts decoding with begin_wma and decode_wma, and builds the AudioTrack from what
 * Native.enquire reports. It then hands the unparsed raw bytes and undecoded ASF bytes to goOn,
 * which repeats read, parse, decode_wma_more and write in rounds. doMms keeps its parser state in
 * fields between calls, so initMms must run once before the first call.
 */
package com.bralevio.rc.core.streaming;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.lib.Native;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * WMS MMS/ASF stream reader
 */
public class IncrementalWmspReadThread implements Runnable {
    /**
     * Four-byte framing header before each packet: a byte whose low 7 bits must be '$', the packet
     * ID character, then a 16-bit little-endian length.
     */
    private byte[]  _framingHeader = new byte[4];
    private char    _packetID;
    private int     _packetLength;
    
    /**
     * 32-bit little-endian reason code, read only after C, E and P framing headers; for every
     * other packet ID _reason is set to 0.
     */
    private byte[]  _reasonField = new byte[4];
    private int     _reason;
    
    /**
     * Eight-byte data packet header: 32-bit location ID, incarnation byte, flags byte and a 16-bit
     * little-endian packet size that counts these eight bytes too, since the payload read is
     * _packetSize minus 8.
     */
    private byte[]  _mmsDataPacketHeader = new byte[8];
    private int     _locationID;
    private byte    _incarnation;
    private byte    _afFlags;
    private int     _packetSize;
    
    /**
     * Payload of the last packet read, with _payloadLength valid bytes; ensurePayloadLength swaps
     * in a larger array when a packet needs it, and it never shrinks.
     */
    private byte[]  _payload = new byte[5000];
    private int     _payloadLength;
    
    /**
     * Collects the payloads of H packets; doMms grows it by doubling and empties it (length back
     * to 0) once it has been copied ahead of the first D payload.
     */
    private byte[]  _asfHeader = new byte[5000];
    private int     _asfHeaderLength;
        
    /**
     * 0 means the next bytes are a framing header; 1 means the header was consumed and the body is
     * pending, which lets doMms resume a packet whose body arrives in a later buffer.
     */
    private int     _state;
    /**
     * Loop conditions for doMms: the H flag stays set until an H packet carries flag 0x08, the M
     * flag likewise for M packets, and play data stays expected until an E packet with a reason
     * other than 1.
     */
    private boolean _needToReadHPacket;
    private boolean _needToReadMPacket;
    private boolean _needToReadPlayData;
    private boolean _alldone;
    
    /**
     * Read cursor into the buffer given to doMms; reset to 0 on each call and left at the first
     * unparsed byte, which callers use to keep the leftovers.
     */
    private int     _offset;
    
    /**
     * Compared byte for byte with each ASF header object's GUID in patchASFHeader to find the
     * object whose packet sizes get patched.
     */
    private byte [] _filePropertiesObjectGuid = {
        (byte)0xa1, (byte)0xdc, (byte)0xab, (byte)0x8c, (byte)0x47,
        (byte)0xa9, (byte)0xcf, (byte)0x11, (byte)0x8e, (byte)0xe4,
        (byte)0x00, (byte)0xc0, (byte)0x0c, (byte)0x20, (byte)0x53,
        (byte)0x65
    };
    
    private Streamer streamer;
    private String url;
    private int streamNumber;
    
    public IncrementalWmspReadThread(Streamer streamer, StreamURL streamURL) {
        this.streamer = streamer;
        url = streamURL.getURL();
        streamNumber = streamURL.getStreamNumber();
    }
    
    @Override
    public void run() {
        
        // Only one reader runs at a time: if the streamer is already marked as reading, this run
        // does nothing.
        if (streamer.reading)
            return;

        try {
            streamer.reading = true;
            String temp = url;
            if (temp.startsWith("mms"))
                temp = "http" + temp.substring(3);
            
            HttpURLConnection c = (HttpURLConnection)(new URL(temp).openConnection());
            c.addRequestProperty("User-Agent", "NSPlayer/8.0.0.4477");
            c.addRequestProperty("Pragma", "no-cache,rate=1.000000,xPlayStrm=1");
            c.addRequestProperty("Pragma", "LinkBW=1048576,AccelBW=524288,AccelDuration=20000");
            c.addRequestProperty("Pragma", "stream-switch-count=1");
            c.addRequestProperty("Pragma", "stream-switch-entry=ffff:" + streamNumber + ":0");
            
            streamer.stream = new BufferedInputStream(c.getInputStream());
            
            int numread = 0;
            // Holds up to 25000 bytes: the loop stops once 20000 are read and each read asks for
            // at most 4000, so the last read starts below 20000 and stays inside the array.
            byte [] buffer = new byte[25000];
    
            for ( ; ; ) {
                final int n = streamer.stream.read(buffer, numread, 4000);
                // End of stream or an empty read before 20000 bytes counts as a start failure,
                // reported as non-fatal with the reading flag cleared.
                if (n <= 0) {
                    Native.free();
                    Logger.logE("IWRT: Failed to parse the stream, n <= 0");
                    streamer.onError(
                        new ErrorInfo(
                            ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                            ErrorInfo.Code.CODE_PLAYER_START, 
                            -1, 
                            null, 
                            null, 
                            null,
                            String.format("n = %d, numread = %d", n, numread), 
                            Logger.contextString("IncrementalWmspReadThread", "run", "1")));
                    streamer.reading = false;
                    return;
                }
                numread += n;
                // Playback already finished or was stopped, so the run ends quietly without
                // reporting an error.
                if (streamer.audioTrackWriteDone) {
                    Native.free();
                    streamer.reading = false;
                    return;
                }
                // Progress is numread / 200, so 20000 bytes reports 100.
                streamer.onBufferingUpdate(numread / 200);
                if (numread >= 20000)
                    break;
            }
            
            initMms();
            // ASF bytes are taken only from packet payloads within the numread raw bytes, so
            // numread is enough room.
            byte[] input = new byte[numread];
            // Parses until the raw bytes run out; doMms catches the resulting exception, returns
            // how many ASF bytes it wrote into input from 0, and leaves _offset at the first
            // unparsed raw byte.
            int l_in = doMms(buffer, numread, input, 0);
            if (l_in <= 10000) {    // sanity check
                Native.free();
                Logger.logE("IWRT: Failed to parse the stream, l_in <= 10000");
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        null, 
                        null, 
                        null,
                        String.format("l_in = %d, numread = %d", l_in, numread), 
                        Logger.contextString("IncrementalWmspReadThread", "run", "2")));
                streamer.reading = false;
                return;
            }
            
            // Same name and size that goOn asks for, so both phases decode into one 500000-byte
            // array.
            byte[] output = streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_500000, 500 * 1000);
            
            // begin_wma gets the rebuilt ASF data, patched header first, and must return 0 before
            // any decoding.
            int rc = Native.begin_wma(input, l_in);
            if (rc != 0) {
                Native.free();
                Logger.logE("IWRT: Failed to parse the stream, rc != 0");
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        null, 
                        null, 
                        null,
                        String.format("rc = %d, l_in = %d",  rc, l_in),
                        Logger.contextString("IncrementalWmspReadThread", "run", "3")));
                streamer.reading = false;
                return;
            }
            
            // The first decode must yield more than 10000 bytes of audio, otherwise the start
            // counts as failed.
            int l_out = Native.decode_wma(input, l_in, output, output.length);
            if (l_out <= 10000) {
                Native.free();
                Logger.logE("IWRT: Failed to decode the stream");
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        null, 
                        null, 
                        null,
                        String.format("l_out = %d, l_in = %d",  l_out, l_in), 
                        Logger.contextString("IncrementalWmspReadThread", "run", "4")));
                streamer.reading = false;
                return;
            }
            
            // info[0], info[1] and info[2] are turned by the streamer into sample rate, channel
            // config and sample format for the AudioTrack.
            int[]   info = new int[10];
            Native.enquire(info);
            
            streamer.onPrepare();
    
            // The stop flag is checked again after each step that can take time, so a stop during
            // setup ends the run without an error report.
            if (streamer.audioTrackWriteDone) {
                Native.free();
                streamer.reading = false;
                return;
            }

            // For example, if samplerate gives 44100 and info[1] is 2, this is 44100 * 2 * 2 /
            // 1024 = 172.
            streamer.kPerSecond = streamer.samplerate(info[0]) * info[1] * 2 / 1024;
            streamer.mbs = AudioTrack.getMinBufferSize(streamer.samplerate(info[0]), streamer.channelconfig(info[1]), streamer.format(info[2]));
            
            streamer.setAudioTrack(new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    streamer.samplerate(info[0]), 
                    streamer.channelconfig(info[1]),
                    streamer.format(info[2]),
                    streamer.mbs,
                    AudioTrack.MODE_STREAM
                ));
            
            if (streamer.audioTrackWriteDone) {
                Native.free();
                streamer.reading = false;
                return;
            }
            
            // With no output stream there is nowhere to put the first decoded block, so the run
            // ends.
            if (streamer.cbbOut == null) {
                Native.free();
                streamer.reading = false;
                return;
            }

            // The first block is written whole without checking free space, unlike goOn, which
            // waits for room.
            streamer.cbbOut.write(output, 0, l_out);
            streamer.cbbOut.flush();
            
            if (streamer.audioTrackWriteDone) {
                Native.free();
                streamer.reading = false;
                return;
            }
            
            // goOn resumes with the raw bytes from _offset up to numread and the ASF bytes in
            // input beyond what the decoder consumed.
            goOn(buffer, _offset, numread,    // read from buffer, then stream
                    input, 
                    Native.input_length_used(), 
                    l_in);
            Native.free();
            streamer.reading = false;
        } catch (Exception e) {
            // Any exception during setup or streaming is reported as a non-fatal start error.
            Logger.logE("IWRT: Failed", e);
            streamer.onError(
                new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                    ErrorInfo.Code.CODE_PLAYER_START, 
                    -1, 
                    null, 
                    e, 
                    null, 
                    null, 
                    Logger.contextString("IncrementalWmspReadThread", "run", "5")));
            Native.free();
            streamer.reading = false;
        } finally {
            // Runs on every path, so the input stream is always closed and cleared and a later run
            // opens its own connection.
            if (streamer.stream != null) {
                try {
                    streamer.stream.close();
                    Logger.logI("IWRT: Stream closed.");
                } catch (IOException e) {
                    Logger.logW("IWRT: Failed closing stream.", e);
                }
                streamer.stream = null;
            }
        }
    }

    /**
     * Keeps reading, parsing and decoding the stream until it runs out or playback is done.
     *
     * @param grossLeftovers raw stream bytes already read, or null
     * @param grossOffset    offset of the unparsed raw bytes
     * @param grossLength    length of the raw bytes
     * @param netLeftovers   parsed ASF bytes, or null
     * @param netOffset      offset of the undecoded ASF bytes
     * @param netLength      length of the parsed ASF bytes
     * @throws Exception
     */
    private void goOn(byte []grossLeftovers, int grossOffset, int grossLength, 
        byte []netLeftovers, int netOffset, int netLength) throws Exception {
        
        // fromGross and nLeftGross mark the raw bytes left unparsed in buffer after a round;
        // fromNet and nLeftNet mark the ASF bytes in input the decoder did not use.
        int nLeftGross = 0;
        int fromGross = 0;
        int nLeftNet = 0;
        int fromNet = 0;
        
        // New reads are appended after any leftover raw bytes at the front of this 20000-byte
        // buffer.
        final byte[] buffer = new byte[20 * 1000];
        final byte[] input  = streamer.bytesManager.askFor(StreamerBytesManager.BytesName.INPUT_100000, 100 * 1000);
        final byte[] output = streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_500000, 500 * 1000);
        
        for (;;) {
            if (streamer.audioTrackWriteDone)
                return;
            
            int gross = 0; 
            
            // First round only: copy the leftovers passed from run, then drop the reference so
            // later rounds use this loop's own leftovers.
            if (grossLeftovers != null) {
                gross = grossLength - grossOffset;
                if (gross > 0) 
                    System.arraycopy(grossLeftovers, grossOffset, buffer, 0, gross);
                grossLeftovers = null;
            } else {
                if (nLeftGross > 0) {
                    // Moves last round's unparsed raw bytes to the front so the next read appends
                    // after them.
                    System.arraycopy(buffer, fromGross, buffer, 0, nLeftGross);
                    gross = nLeftGross;
                    nLeftGross = 0;
                }
            }
            
            int net = 0;
            
            if (netLeftovers != null) {
                net = netLength - netOffset;
                if (net > 0)
                    System.arraycopy(netLeftovers, netOffset, input, 0, net);
                netLeftovers = null;
            } else {
                if (nLeftNet > 0) {
                    // Moves undecoded ASF bytes to the front of input so doMms appends new ones
                    // after them.
                    System.arraycopy(input, fromNet, input, 0, nLeftNet);
                    net = nLeftNet;
                    nLeftNet = 0;
                }
            }
    
            int m = 0;
            // Reads in chunks of 1000 bytes until at least 10000 raw bytes are held or the stream
            // runs out.
            for ( ; ; ) {
                // Near the end of the buffer only the remaining room is asked for: gross 19500
                // gives m = 500, and gross 20000 gives m = 0, so no read happens.
                if (gross > buffer.length - 1000)
                    m = buffer.length - gross;
                else
                    m = 1000;
                if (m > 0) {
                    m = streamer.stream.read(buffer, gross, m);
                    if (m <= 0) {
                        // A failed read marks the stream as run out, but the bytes already held
                        // are still parsed and decoded this round.
                        streamer.runout = true;
                    }
                }
                if (m > 0)
                    gross += m;
                if (streamer.audioTrackWriteDone) 
                    return;
                if (gross >= 10 * 1000)
                    break;
                if (streamer.runout)
                    break;
            }
            
            // doMms carries on with its saved state and appends after the net leftover bytes, so
            // l_in <= net means no new ASF bytes came out.
            int l_in = doMms(buffer, gross, input, net);
            if (l_in <= net) {
                Logger.logE("IWRT: Failed to parse the stream, l_in <= nNet");
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        null, 
                        null, 
                        null,
                        String.format("l_in = %d, nNet = %d, nGross = %d", l_in, net, gross),
                        Logger.contextString("IncrementalWmspReadThread", "goOn", "1")));
                return;
            }
            
            // For example, gross 12000 with _offset 3000 leaves 9000 bytes unparsed; 3000 < 4000,
            // so the round stops with an error.
            if (_offset < gross - 8 * 1000) {
                // too much unparsed data left over
                Logger.logE("IWRT: Failed to parse the stream, _offset < nGross - 8000");
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        null, 
                        null, 
                        null,
                        String.format("l_in = %d, nNet = %d, nGross = %d, offset = %d", l_in, net, gross, _offset),
                        Logger.contextString("IncrementalWmspReadThread", "goOn", "2")));

                return;
            }
                
            // Returns the count of decoded bytes in output; 0 or less is treated below as the end
            // of the stream.
            int l_out = Native.decode_wma_more(input, l_in, output, output.length);
            
            if (l_out > 0) {
                
                fromGross = _offset;                    // unparsed raw bytes are kept for the next round
                nLeftGross = gross - fromGross;
                
                fromNet = Native.input_length_used();   // undecoded bytes are kept for the next round
                nLeftNet = l_in - fromNet;
                // When the decoder consumed something and more than 1000 undecoded bytes remain,
                // runout is cleared so a failed read this round doesn't end playback while
                // buffered data can still be decoded.
                if (fromNet > 0 && nLeftNet > 1000)
                    streamer.runout = false;
                
                if (streamer.audioTrackWriteDone)
                    return;
                
                boolean written = false;
                
                // Waits in 50 ms steps until the circular buffer has room for the whole block; it
                // gives up if the sink is gone or playback is done.
                for (;;) {
                    if (streamer.cbbOut == null)
                        return;
                    
                    int space = streamer.cbb.getSpaceLeft();
                    
                    if (space >= l_out) {
                        streamer.cbbOut.write(output, 0, l_out);
                        streamer.cbbOut.flush();
                        written = true;
                    } else {
                        if (streamer.audioTrackWriteDone)
                            return;
                        Thread.sleep(50);
                    }
                    
                    if (written)
                        break;
                }
            } else {
                streamer.runout = true; // nothing decoded, treat as end of stream
            }
            
            // At the end of the stream the sink is closed and set to null; close errors are
            // ignored because the read ends either way.
            if (streamer.runout) {
                try {
                    if (streamer.cbbOut != null) {
                        streamer.cbbOut.close();
                        streamer.cbbOut = null;
                    }
                } catch (Exception e) {
                    // ignore
                }
                return;
            }
        }
    }
    
    /**
     * Parser starts expecting a framing header, H packets and play data; M packets are tracked
     * only once an M packet appears.
     */
    private void initMms() {
        _needToReadMPacket = false;
        _needToReadHPacket = true;
        _needToReadPlayData = true;
        _alldone = false;
        _state = 0;
    }
    
    /**
     * Parses MMS packets from buffer[0..length) and appends ASF bytes to out from l_out, returning
     * the new end. H payloads collect in _asfHeader; D payloads go to out, with the patched header
     * placed before the first one. When the bytes run out, a reader throws and the catch rewinds
     * _offset to the start of the unfinished part, so the caller keeps it for the next call.
     */
    private int doMms(byte[] buffer, int length, byte[] out, int l_out) {
        
        _offset = 0;
        
        int lastOffset = 0;
        
        try {
            while (!_alldone && (_needToReadMPacket || _needToReadHPacket || _needToReadPlayData)) {
                if (_state == 0) {
                    lastOffset = _offset;          // don't advance offset if mild exc
                    readFramingHeader(buffer, length);
                    // _state 1 survives a failed body read, so the next call skips the framing
                    // header already consumed; lastOffset therefore moves past the header before
                    // the body is read.
                    _state = 1;
                }
                
                lastOffset = _offset;          // don't advance offset if mild exc
                
                // 'C' re-arms header reading; 'E' with reason 1 leaves play data expected, so
                // parsing continues.
                switch (_packetID) {
                    case 'C':
                        _needToReadHPacket = true;
                        break;
                    case 'D':
                        readMMSDataDPacket(buffer, length);
                        break;
                    case 'E':
                        if (_reason != 1)
                            _needToReadPlayData = false;
                        break;
                    case 'H':
                        _needToReadHPacket = readMMSDataHPacket(buffer, length);
                        break;
                    case 'M':
                        _needToReadMPacket = readMMSDataMPacket(buffer, length);
                        break;
                    default:
                        throw new Exception("Unexpected PacketID: " + _packetID);
                }
                
                _state = 0;
                
                if (_packetID == 'H') { // StreamHeaderObject
                    // For example, an array of 5000 holding 4800 bytes plus a 400-byte payload
                    // doubles to 10000 before the copy.
                    while (_asfHeaderLength + _payloadLength > _asfHeader.length) {
                        byte [] a = new byte[_asfHeader.length * 2];
                        System.arraycopy(_asfHeader, 0, a, 0, _asfHeaderLength);
                        _asfHeader = a;
                    }
                    System.arraycopy(_payload, 0, _asfHeader, _asfHeaderLength, _payloadLength);
                    _asfHeaderLength += _payloadLength;
                } else if (_packetID == 'D') {
                    // The header goes out once, patched with the first D packet's payload length;
                    // the reset to 0 skips this for later D packets unless new H packets arrive.
                    if (_asfHeaderLength > 0) { // adjust once
                        patchASFHeader(_payloadLength);
                        System.arraycopy(_asfHeader, 0, out, l_out, _asfHeaderLength);
                        l_out += _asfHeaderLength;
                        _asfHeaderLength = 0;
                    }
                    System.arraycopy(_payload, 0, out, l_out, _payloadLength);
                    l_out += _payloadLength;
                }
            }
        } catch (Exception e) {
            _offset = lastOffset;
        }
        
        return l_out;
    }
    
    private void patchASFHeader(int dataPacketSize) {
        
        // Walks the header objects looking for the one that matches _filePropertiesObjectGuid and
        // writes dataPacketSize into its minimum and maximum packet size fields.
        int offset = 0;
        byte [] objectGuid = new byte[16];
        
        // 30 bytes = 16 GUID + 8 size + 4 object count + 2 reserved, the part read before the
        // object walk.
        if (_asfHeaderLength < 30)
            return;
        
        offset += 16;           // Header Object GUID
        offset += 8;            // Header Object Size
        
        int numberOfHeaderObjects = getASFHeaderDWORD(offset);
        offset += 4;            // Number of Header Objects
        offset += 1;            // Reserved1
        offset += 1;            // Reserved2
        
        // Start of the current object; each iteration begins here and, on no match, steps ahead by
        // objectSize.
        int ffpOffset = offset; // current header object offset
        
        for (int i = 0; i < numberOfHeaderObjects; i++) {
            offset = ffpOffset;
            if (offset + 24 > _asfHeaderLength)
                break;
            
            System.arraycopy(_asfHeader, offset, objectGuid, 0, 16);
            offset += 16;           // Object GUID
            
            long objectSize = getASFHeaderQWORD(offset);
            offset += 8;            // Object Size
            
            // A size below the 24-byte object header or past the collected header ends the walk,
            // so no read or write goes beyond _asfHeaderLength.
            if (objectSize < 24 || objectSize > _asfHeaderLength - ffpOffset)
                break;
            
            if (!Arrays.equals(objectGuid, _filePropertiesObjectGuid)) {
                ffpOffset += objectSize;
                continue;
            }
            
            // The fields skipped total 16 + 6 * 8 + 4 = 68 bytes after the 24-byte object header,
            // so the minimum packet size sits 92 bytes into the object and the maximum at 96.
            offset += 16;           // File ID
            offset += 8;            // File Size
            offset += 8;            // Creation Time
            offset += 8;            // Data Packets
            offset += 8;            // Play Duration
            offset += 8;            // Send Duration
            offset += 8;            // Preroll
            offset += 4;            // Flags
            
            // Both dwords must lie inside the object, otherwise nothing is patched.
            if (offset + 8 > ffpOffset + objectSize)
                break;
            
            patchASFHeaderDWORD(offset, dataPacketSize);        // Minimum Packet Size
            offset += 4;
            
            patchASFHeaderDWORD(offset, dataPacketSize);        // Maximum Packet Size
            offset += 4;
            break;
        }
    }


    /**
     * Little-endian: starts from the highest byte and shifts down, so bytes 05 00 00 00 give 5.
     */
    private int getASFHeaderDWORD(int offset) {
        int v = 0;
        
        for (int i = 3; i >= 0; i--) {
            byte b = _asfHeader[offset + i];
            v <<= 8;
            v |= (b & 0xff);
        }
        
        return v;
    }

    /**
     * Same for 64 bits; masking with 0xffL keeps sign extension out of the long.
     */
    private long getASFHeaderQWORD(int offset) {
        long v = 0;
        
        for (int i = 7; i >= 0; i--) {
            byte b = _asfHeader[offset + i];
            v <<= 8;
            v |= (b & 0xffL);
        }
        
        return v;
    }

    /**
     * Writes little-endian: 3200 (0x0C80) becomes 0x80, 0x0C, 0x00, 0x00.
     */
    private void patchASFHeaderDWORD(int offset, int dword) {
        _asfHeader[offset + 0] = (byte)((dword & 0x000000ff) >> 0);
        _asfHeader[offset + 1] = (byte)((dword & 0x0000ff00) >> 8);
        _asfHeader[offset + 2] = (byte)((dword & 0x00ff0000) >> 16);
        _asfHeader[offset + 3] = (byte)((dword & 0xff000000) >> 24);
    }

    /**
     * 
     * @param input
     * @param nInput number of valid bytes in input
     * @return true if there's more to read
     * @throws Exception
     */
    private boolean readMMSDataMPacket(byte[] input, int nInput) throws Exception {
        // The payload is the packet size minus the 8-byte data header; returns true while flag bit
        // 0x08 is clear, so doMms keeps expecting M packets until one sets it.
        final int header = readMMSDataPacketHeader(input, nInput);
        readPacketPayload(input, nInput, _packetSize - header);
        return (_afFlags & 0x008) == 0;
    }

    /**
     * 
     * @param input
     * @param nInput number of valid bytes in input
     * @return true if there's more to read
     * @throws Exception
     */
    private boolean readMMSDataHPacket(byte[] input, int nInput) throws Exception {
        // Same as M packets: doMms keeps expecting H packets until one has flag bit 0x08 set.
        final int header = readMMSDataPacketHeader(input, nInput);
        readPacketPayload(input, nInput, _packetSize - header);
        return (_afFlags & 0x008) == 0;
    }

    /**
     * 
     * @param input
     * @param nInput number of valid bytes in input
     * @throws Exception
     */
    private void readMMSDataDPacket(byte[] input, int nInput) throws Exception {
        // Only fills _payload; doMms copies it into the ASF output.
        final int header = readMMSDataPacketHeader(input, nInput);
        readPacketPayload(input, nInput, _packetSize - header);
    }

    private void readFramingHeader(byte[] input, int nInput) throws Exception {
        // Fewer than four bytes left throws, which doMms treats as the end of the current buffer.
        if (readBytes(input, nInput, _framingHeader, 0, _framingHeader.length) != _framingHeader.length)
            throw new Exception("Could not Framing Header");
        // Only the low 7 bits are compared, so the top bit of the first byte may be set.
        if ((_framingHeader[0] & 0x7f) != '$')
            throw new Exception("Illegal Framing Header");
        _packetID = (char)_framingHeader[1];
        // Little-endian, so bytes 0x10 0x01 give 0x0110 = 272.
        _packetLength = (_framingHeader[2] & 0x00FF) | ((_framingHeader[3] & 0x00FF) << 8);
        if (_packetID != 'C' && _packetID != 'E' &&  _packetID != 'P')  // only these carry a reason field
            _reason = 0;
        else {
            readReasonField(input, nInput);
        }
    }
    
    private void readReasonField(byte[] input, int nInput) throws Exception {
        if (readBytes(input, nInput, _reasonField, 0, _reasonField.length) != _reasonField.length)
            throw new Exception("Could not Reason Field");
        
        _reason = (_reasonField[0] & 0xFF) | ((_reasonField[1] & 0xFF) << 8) | ((_reasonField[2] & 0xFF) << 16) | ((_reasonField[3] & 0xFF) << 24);
    }
    
    private int readMMSDataPacketHeader(byte[] input, int nInput) throws Exception {
        
        if (readBytes(input, nInput, _mmsDataPacketHeader, 0, _mmsDataPacketHeader.length) != _mmsDataPacketHeader.length)
            throw new Exception("Could not read MMS Data Packet Header");
        
        _locationID = (_mmsDataPacketHeader[0] & 0x000000FF) | ((_mmsDataPacketHeader[1] & 0x000000FF) << 8) | ((_mmsDataPacketHeader[2] & 0x000000FF) << 16) | ((_mmsDataPacketHeader[3] & 0x000000FF) << 24);
        _incarnation = _mmsDataPacketHeader[4];
        _afFlags = _mmsDataPacketHeader[5];
        _packetSize = (_mmsDataPacketHeader[6] & 0x00FF) | ((_mmsDataPacketHeader[7] & 0x00FF) << 8) ;
        
        return _mmsDataPacketHeader.length;
    }
    
    private void readPacketPayload(byte[] input, int nInput, int size) throws Exception {
        // A negative size means the packet size is smaller than the 8-byte data header.
        if (size < 0)
            throw new Exception("Illegal Payload Size");
        ensurePayloadLength(size);
        
        if (readBytes(input, nInput, _payload, 0, size) != size)
            throw new Exception("Could not read Payload");
        
        _payloadLength = size;
    }
        
    /**
     * All or nothing: copies nToRead bytes from _offset and advances only when all are available;
     * otherwise it returns 0 and leaves _offset alone, which the callers turn into an exception.
     */
    private int readBytes(byte[] input, int nInput, byte[] out, int offset, int nToRead) {
        if (_offset + nToRead <= nInput) {
            System.arraycopy(input, _offset, out, offset, nToRead);
            _offset += nToRead;    
        } else {
            nToRead = 0;
        }

        return nToRead;
    }
    
    private void ensurePayloadLength(int size) {
        
        if (_payload.length < size) {
            _payload = new byte[size];
        }
    }
}
