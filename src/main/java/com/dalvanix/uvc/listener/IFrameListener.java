/*
 * Callback that receives a frame buffer along with its length and width.
 */
package com.dalvanix.uvc.listener;

import java.nio.ByteBuffer;

public interface IFrameListener {

  void onFrame(int length, int width, ByteBuffer frame);

}
