/*
 * XStream mapping of the Codec reply: each CodecStatus child element becomes one CodecStatusEntity
 * in the list, with stream and enable read as plain text.
 */
package caltevex.velrabex.pocvideo.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Reply of the camera's /cgi-bin/set_start_codec: one entry per stream ("1" main, "2" sub) with
 * whether it is enabled ("1").
 */
@XStreamAlias("Codec")
public class CodecEntity {
    /**
     * Implicit collection: the CodecStatus elements sit directly under Codec with no wrapping list
     * element.
     */
    @XStreamImplicit(itemFieldName = "CodecStatus")
    private List<CodecStatusEntity> codecStatusEntities;

    public List<CodecStatusEntity> getCodecStatusEntities() {
        return codecStatusEntities;
    }

    @XStreamAlias("CodecStatus")
    public static class CodecStatusEntity {
        private String stream;
        private String enable;

        public String getStream() {
            return stream;
        }

        public String getEnable() {
            return enable;
        }
    }
}
