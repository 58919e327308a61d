/*
 * Typed keys for asking what a camera supports, each pairing a string identifier with the class of
 * the answer. Adjustable controls answer with an IntRange, preview sizes with a CameraSize array,
 * and on/off features with a boolean flag. Most identifiers are shared with CameraParameter, so a
 * caller can look up the allowed range here before setting the value there. FACE_DETECT exists
 * only here, and the display transform key exists only there. Keys can be created only inside this
 * class.
 */
package com.dalvanix.uvc.state;

import com.dalvanix.uvc.mode.CameraSize;
import com.dalvanix.uvc.mode.IntRange;

@SuppressWarnings({"NullableProblems", "unused"})
public class CameraSupportParameters {

    /**
     * 人脸检测
     */
    public static final Key<Boolean> FACE_DETECT = new Key<>("com.camera.control.face_detect",
            Boolean.class);


    /**
     * 自动曝光
     */
    public static final Key<Boolean> AUTO_EXPOSURE = new Key<>("com.camera.control.auto_exposure",
            Boolean.class);

    /**
     * 曝光
     */
    public static final Key<IntRange> EXPOSURE = new Key<>("com.camera.control.exposure",
            IntRange.class);

    /**
     * 亮度
     */
    public static final Key<IntRange> BRIGHTNESS = new Key<>("com.camera.control.brightness",
            IntRange.class);

    /**
     * 对比度
     */
    public static final Key<IntRange> CONTRAST = new Key<>("com.camera.control.contrast",
            IntRange.class);

    /**
     * 增益
     */
    public static final Key<IntRange> GAIN = new Key<>("com.camera.control.gain",
            IntRange.class);

    /**
     * 饱和度
     */
    public static final Key<IntRange> SATURATION = new Key<>("com.camera.control.saturation",
            IntRange.class);

    /**
     * 缩放
     */
    public static final Key<IntRange> ZOOM = new Key<>("com.camera.control.zoom",
            IntRange.class);


    // A list of sizes in which each CameraSize also carries a preview format.
    // CameraUtils.isUsePreviewSize compares width, height and format against this list.
    public static final Key<CameraSize[]> PREVIEW_SIZE = new Key<>("com.camera.control.preview_size",
            CameraSize[].class);


    // FACE_DETECT and AUTO_EXPOSURE store Boolean.class, while this key and the other auto and
    // privacy keys store the primitive boolean.class.
    public static final Key<Boolean> AUTO_FOCUS = new Key<>("com.camera.control.auto_focus",
            boolean.class);

    /**
     * 焦距
     */
    public static final Key<IntRange> FOCUS = new Key<>("com.camera.control.focus",
            IntRange.class);

    /**
     * 光圈
     */
    public static final Key<IntRange> IRIS = new Key<>("com.camera.control.iris",
            IntRange.class);


    public static final Key<Boolean> AUTO_HUE = new Key<>("com.camera.control.auto_hue",
            boolean.class);

    /**
     * 色调
     */
    public static final Key<IntRange> HUE = new Key<>("com.camera.control.hue",
            IntRange.class);

    public static final Key<Boolean> AUTO_WHITE_BALANCE = new Key<>("com.camera.control.auto_white_balance",
            boolean.class);

    public static final Key<IntRange> WHITE_BALANCE = new Key<>("com.camera.control.white_balance",
            IntRange.class);


    /**
     * 预设模式
     */
    public static final Key<IntRange> SCENE_MODE = new Key<>("com.camera.control.scene_mode",
            IntRange.class);


    /**
     * 保密模式
     */
    public static final Key<Boolean> PRIVACY = new Key<>("com.camera.control.privacy",
            boolean.class);

    // Has the same shape as CameraParameter.Key but is a separate type, so the two key sets cannot
    // be mixed up at compile time.
    public static final class Key<T> {

        public String type;
        public Class<T> mClass;

        private Key(String type, Class<T> clz) {
            this.type = type;
            this.mClass = clz;
        }

    }
}
