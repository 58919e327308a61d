/*
 * The constants are lower-case, so name() and valueOf use these exact spellings, such as
 * "doorStatus".
 */
package com.torlarex.domain.transaction;

public enum DeviceUploadTypeEnum {
  sorterPicture,
  errorInfo,
  advInfo,
  network,
  basicInfo,
  doorStatus;
}
