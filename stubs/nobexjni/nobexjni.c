/*
 * nobexjni: the native side of com.bralevio.rc.lib.Native over FFmpeg.
 * One stream at a time, so all state is global. Output is signed 16-bit
 * interleaved PCM at the stream's own rate and channel count.
 * MP3/AAC: decode() takes raw frames (ADTS for AAC).
 * WMA: begin_wma() takes the ASF header (Header Object and the 50-byte Data
 * Object head), decode_wma()/decode_wma_more() take the ASF data packets after it.
 * A live header (broadcast flag set) lets the packets run past the data object's size.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/intreadwrite.h>

#define FN(name) JNICALL Java_com_bralevio_rc_lib_Native_##name

static AVCodecContext *_ctx;
static AVCodecParserContext *_parser;
static AVFormatContext *_fmt;
static AVIOContext *_pb;
static AVPacket *_pkt;
static AVFrame *_frame;
static uint8_t *_fifo;           /* ASF bytes handed over but not yet read by the demuxer */
static int _fifo_len, _fifo_pos;
static int64_t _fed;             /* ASF bytes handed over in all, header included */
static int _stream, _header_len, _used, _rate, _channels, _room;

static void free_all(void) {
	avcodec_free_context(&_ctx);
	av_parser_close(_parser);
	_parser = NULL;
	avformat_close_input(&_fmt);
	if (_pb)
		av_freep(&_pb->buffer);
	avio_context_free(&_pb);
	av_packet_free(&_pkt);
	av_frame_free(&_frame);
	av_freep(&_fifo);
	_fed = _fifo_len = _fifo_pos = _header_len = _used = _rate = _channels = _room = 0;
}

static int open_codec(const AVCodec *codec, const AVCodecParameters *par) {
	if (!codec || !(_ctx = avcodec_alloc_context3(codec)))
		return -1;
	if (par && avcodec_parameters_to_context(_ctx, par) < 0)
		return -1;
	if (avcodec_open2(_ctx, codec, NULL) < 0)
		return -1;
	_pkt = av_packet_alloc();
	_frame = av_frame_alloc();
	return 0;
}

/* Appends the frame as 16-bit interleaved PCM at out + n; answers the new n. */
static int put_frame(uint8_t *out, int m_out, int n) {
	int ch = _frame->ch_layout.nb_channels, fmt = _frame->format, i, c, v;
	int planar = av_sample_fmt_is_planar(fmt), bps = av_get_bytes_per_sample(fmt);
	int flt = av_get_packed_sample_fmt(fmt) == AV_SAMPLE_FMT_FLT;

	_rate = _frame->sample_rate;
	_channels = ch;
	if (_frame->nb_samples * ch * 2 > _room)
		_room = _frame->nb_samples * ch * 2;
	for (i = 0; i < _frame->nb_samples; i++)
		for (c = 0; c < ch && n + 2 <= m_out; c++, n += 2) {
			const uint8_t *p = planar ? _frame->extended_data[c] + i * bps
				: _frame->extended_data[0] + (i * ch + c) * bps;
			if (flt)
				v = av_clip_int16(lrintf(*(const float *)p * 32768.0f));
			else
				v = *(const int16_t *)p;
			out[n] = v & 0xff;
			out[n + 1] = (v >> 8) & 0xff;
		}
	return n;
}

/* A packet that does not decode is skipped. */
static int decode_packet(uint8_t *out, int m_out, int n) {
	if (avcodec_send_packet(_ctx, _pkt) < 0)
		return n;
	while (avcodec_receive_frame(_ctx, _frame) == 0)
		n = put_frame(out, m_out, n);
	return n;
}

/* AVIOContext read callback: EAGAIN when empty, which the ASF demuxer takes at a packet boundary. */
static int read_fifo(void *opaque, uint8_t *buf, int size) {
	int k = FFMIN(size, _fifo_len - _fifo_pos);

	if (k <= 0)
		return AVERROR(EAGAIN);
	memcpy(buf, _fifo + _fifo_pos, k);
	_fifo_pos += k;
	return k;
}

static void feed(const jbyte *p, int k) {
	memmove(_fifo, _fifo + _fifo_pos, _fifo_len - _fifo_pos);
	_fifo_len -= _fifo_pos;
	_fifo_pos = 0;
	_fifo = av_realloc(_fifo, _fifo_len + k);
	memcpy(_fifo + _fifo_len, p, k);
	_fifo_len += k;
	_fed += k;
	if (_pb) {
		_pb->eof_reached = 0;
		_pb->error = 0;
	}
}

JNIEXPORT jint FN(init)(JNIEnv *env, jclass cls) {
	av_log_set_level(AV_LOG_FATAL);
	return 0;
}

/* Opens the decoder for a libavcodec codec id (86017 MP3, 86018 AAC); 0 on success. */
JNIEXPORT jint FN(find_1and_1begin)(JNIEnv *env, jclass cls, jint codec_id) {
	free_all();
	if (open_codec(avcodec_find_decoder(codec_id), NULL) < 0) {
		free_all();
		return -1;
	}
	return 0;
}

JNIEXPORT jint FN(free)(JNIEnv *env, jclass cls) {
	free_all();
	return 0;
}

/* data[0] sample rate in Hz, data[1] channels, data[2] sample format (1: AV_SAMPLE_FMT_S16). */
JNIEXPORT jint FN(enquire)(JNIEnv *env, jclass cls, jintArray data) {
	jint info[3] = { _rate, _channels, AV_SAMPLE_FMT_S16 };

	(*env)->SetIntArrayRegion(env, data, 0, 3, info);
	return 0;
}

JNIEXPORT jint FN(input_1length_1used)(JNIEnv *env, jclass cls) {
	return _used;
}

/*
 * Decodes the whole frames in in[0, m_in) while another frame's PCM fits in out[0, m_out).
 * Answers the PCM bytes written (-1 when no decoder is open); input_length_used() then tells
 * where the first frame not decoded begins.
 */
JNIEXPORT jint FN(decode)(JNIEnv *env, jclass cls, jbyteArray in, jint m_in, jbyteArray out, jint m_out) {
	jbyte *ib, *ob;
	int pos = 0, n = 0, k;

	_used = 0;
	if (!_ctx || _fmt)
		return -1;
	/* A fresh parser per call: the caller hands back the bytes of an unfinished frame. */
	av_parser_close(_parser);
	_parser = av_parser_init(_ctx->codec_id);
	ib = (*env)->GetByteArrayElements(env, in, NULL);
	ob = (*env)->GetByteArrayElements(env, out, NULL);
	while (pos < m_in && m_out - n >= _room) {
		k = av_parser_parse2(_parser, _ctx, &_pkt->data, &_pkt->size, (uint8_t *)ib + pos,
			m_in - pos, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (k < 0 || !_pkt->size)
			break;
		pos += k;
		n = decode_packet((uint8_t *)ob, m_out, n);
		_used = pos;
	}
	_pkt->data = NULL;
	_pkt->size = 0;
	(*env)->ReleaseByteArrayElements(env, in, ib, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, ob, 0);
	return n;
}

/* Reads the ASF header at the start of header[0, length) and opens the WMA decoder; 0 on success. */
JNIEXPORT jint FN(begin_1wma)(JNIEnv *env, jclass cls, jbyteArray header, jint length) {
	const AVCodec *codec = NULL;
	jbyte *ib;

	free_all();
	if (length < 30)
		return -1;
	ib = (*env)->GetByteArrayElements(env, header, NULL);
	_header_len = (int)AV_RL64(ib + 16) + 50;
	if (_header_len <= length)
		feed(ib, _header_len);
	(*env)->ReleaseByteArrayElements(env, header, ib, JNI_ABORT);
	if (_header_len > length)
		goto fail;
	_pb = avio_alloc_context(av_malloc(4096), 4096, 0, NULL, read_fifo, NULL, NULL);
	_fmt = avformat_alloc_context();
	_fmt->pb = _pb;
	if (avformat_open_input(&_fmt, NULL, av_find_input_format("asf"), NULL) < 0)
		goto fail;
	_stream = av_find_best_stream(_fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (_stream < 0 || !_fmt->packet_size || open_codec(codec, _fmt->streams[_stream]->codecpar) < 0)
		goto fail;
	_rate = _ctx->sample_rate;
	_channels = _ctx->ch_layout.nb_channels;
	return 0;
fail:
	free_all();
	return -1;
}

/*
 * The ASF demuxer loses its place when it runs dry after a padded packet (it skips the padding
 * again on the next call), so it reads only while the rest of its packet and the next are there.
 */
static int ready(void) {
	int64_t size = _fmt->packet_size, at = avio_tell(_pb) - _header_len;

	return _fed - _header_len >= (at + size - 1) / size * size + size;
}

/* Hands the whole ASF packets of in[start, m_in) to the demuxer and decodes what fits in out. */
static int decode_asf(JNIEnv *env, jbyteArray in, int start, int m_in, jbyteArray out, int m_out) {
	jbyte *ib, *ob;
	int n = 0, k, size;

	_used = 0;
	if (!_fmt)
		return -1;
	size = _fmt->packet_size;
	k = m_in > start ? (m_in - start) / size * size : 0;
	ib = (*env)->GetByteArrayElements(env, in, NULL);
	feed(ib + start, k);
	(*env)->ReleaseByteArrayElements(env, in, ib, JNI_ABORT);
	_used = start + k;
	ob = (*env)->GetByteArrayElements(env, out, NULL);
	while (m_out - n >= _room && ready() && av_read_frame(_fmt, _pkt) >= 0) {
		if (_pkt->stream_index == _stream)
			n = decode_packet((uint8_t *)ob, m_out, n);
		av_packet_unref(_pkt);
	}
	(*env)->ReleaseByteArrayElements(env, out, ob, 0);
	return n;
}

/* The input that went to begin_wma(): its packets follow the header. */
JNIEXPORT jint FN(decode_1wma)(JNIEnv *env, jclass cls, jbyteArray in, jint m_in, jbyteArray out, jint m_out) {
	return decode_asf(env, in, _header_len, m_in, out, m_out);
}

/* Further ASF packets, from in[0]. */
JNIEXPORT jint FN(decode_1wma_1more)(JNIEnv *env, jclass cls, jbyteArray in, jint m_in, jbyteArray out, jint m_out) {
	return decode_asf(env, in, 0, m_in, out, m_out);
}
