/*
 * XStream mapping of the VideoEncoder reply: the stream2 element becomes a StreamEncoder whose
 * public fields take their child elements' text by name.
 */
package caltevex.velrabex.pocvideo.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply of the camera's /cgi-bin/videoencoder/stream2: the sub-stream's encoder settings.
 */
@XStreamAlias("VideoEncoder")
public class VideoEncoderEntity {
    public StreamEncoder stream2;

    public static class StreamEncoder {
        /**
         * Field names equal the element names, underscores included, since no aliases are
         * declared; all values stay strings.
         */
        public String encode_mode;
        public String resolution;
        public String framerate;
        public String govlength;
        public String bitrate;
        public String bitrate_control;

        @Override
        public String toString() {
            return "encode_mode=" + encode_mode + ", resolution=" + resolution + ", framerate=" + framerate
                    + ", govlength=" + govlength + ", bitrate=" + bitrate + ", bitrate_control=" + bitrate_control;
        }
    }
}
