/*
 * Serializable data holder for one video: its source URL, its local save path, a time flag string,
 * the camera slot and an integer status that starts at 0.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import java.io.Serializable;

public class PocVideoEntity implements Serializable {
    int status = 0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    String raw_url;

    public String getRaw_url() {
        return raw_url;
    }

    public void setRaw_url(String raw_url) {
        this.raw_url = raw_url;
    }

    String local_url;

    public String getLocal_url() {
        return local_url;
    }

    public void setLocal_url(String local_url) {
        this.local_url = local_url;
    }

    String time_flag;

    public String getTime_flag() {
        return time_flag;
    }

    public void setTime_flag(String time_flag) {
        this.time_flag = time_flag;
    }

    int camera_position;

    public int getCamera_position() {
        return camera_position;
    }

    public void setCamera_position(int camera_position) {
        this.camera_position = camera_position;
    }

    @Override
    public String toString() {
        // Only the two paths are printed; status, time flag and camera slot are left out.
        return "视频原始地址： " + raw_url + "  视频本地保存地址： " + local_url;
    }
}
