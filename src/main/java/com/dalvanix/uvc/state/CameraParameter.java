/*
 * Typed keys that name camera controls which can be set. Each key pairs a string identifier with
 * the Java type of its value, so callers can read and write values of the matching type. Only this
 * class can create Key instances, so the constants declared here are the complete set. Most
 * identifiers also appear in CameraSupportParameters, whose keys hold allowed ranges or size lists
 * instead of single values.
 */
package com.dalvanix.uvc.state;

import com.dalvanix.uvc.mode.CameraSize;

@SuppressWarnings({"NullableProblems", "unused"})
public class CameraParameter {

    /**
     * 自动曝光
     */
    public static final Key<Boolean> AUTO_EXPOSURE = new Key<>("com.camera.control.auto_exposure",
            boolean.class);

    /**
     * 曝光
     */
    public static final Key<Integer> EXPOSURE = new Key<>("com.camera.control.exposure",
            int.class);

    /**
     * 亮度
     */
    public static final Key<Integer> BRIGHTNESS = new Key<>("com.camera.control.brightness",
            int.class);

    /**
     * 对比度
     */
    public static final Key<Integer> CONTRAST = new Key<>("com.camera.control.contrast",
            int.class);

    /**
     * 增益
     */
    public static final Key<Integer> GAIN = new Key<>("com.camera.control.gain",
            int.class);

    /**
     * 饱和度
     */
    public static final Key<Integer> SATURATION = new Key<>("com.camera.control.saturation",
            int.class);

    /**
     * 缩放
     */
    public static final Key<Integer> ZOOM = new Key<>("com.camera.control.zoom",
            int.class);

    // Holds a whole DisplayTransformState object rather than a number or a flag. No support key
    // exists for it.
    public static final Key<DisplayTransformState> DISPLAY_TRANSFORM = new Key<>("com.camera.control.display_transform",
            DisplayTransformState.class);


    // Takes a single CameraSize. The supported sizes are kept as a CameraSize array under the same
    // identifier in CameraSupportParameters.
    public static final Key<CameraSize> PREVIEW_SIZE = new Key<>("com.camera.control.preview_size",
            CameraSize.class);


    public static final Key<Boolean> AUTO_FOCUS = new Key<>("com.camera.control.auto_focus",
            boolean.class);

    /**
     * 焦距
     */
    public static final Key<Integer> FOCUS = new Key<>("com.camera.control.focus",
            int.class);

    /**
     * 光圈
     */
    public static final Key<Integer> IRIS = new Key<>("com.camera.control.iris",
            int.class);


    public static final Key<Boolean> AUTO_HUE = new Key<>("com.camera.control.auto_hue",
            boolean.class);

    /**
     * 色调
     */
    public static final Key<Integer> HUE = new Key<>("com.camera.control.hue",
            int.class);

    public static final Key<Boolean> AUTO_WHITE_BALANCE = new Key<>("com.camera.control.auto_white_balance",
            boolean.class);

    public static final Key<Integer> WHITE_BALANCE = new Key<>("com.camera.control.white_balance",
            int.class);


    /**
     * 预设模式
     */
    public static final Key<Integer> SCENE_MODE = new Key<>("com.camera.control.scene_mode",
            int.class);


    /**
     * 保密模式
     */
    public static final Key<Boolean> PRIVACY = new Key<>("com.camera.control.privacy",
            boolean.class);

    // Pairs a string identifier with a value class. Because the constructor is private, only
    // CameraParameter can create keys.
    public static final class Key<T> {

        public String type;
        /**
         * For the boolean and integer keys this holds the primitive class, boolean.class or
         * int.class, not Boolean or Integer.
         */
        public Class<T> mClass;

        private Key(String type, Class<T> clz) {
            this.type = type;
            this.mClass = clz;
        }

    }
}
