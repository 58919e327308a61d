/*
 * XStream mapping of the DevState reply, keeping only the sd1 element as text; toString is for
 * logging.
 */
package caltevex.velrabex.pocvideo.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply of the camera's /cgi-bin/getDevState: the state of its SD card slot ("1" = card present
 * and usable).
 */
@XStreamAlias("DevState")
public class DevStatusEntity {
    private String sd1;

    public String getSd1() {
        return sd1;
    }

    @Override
    public String toString() {
        return "DevStatusEntity{sd1='" + sd1 + "'}";
    }
}
