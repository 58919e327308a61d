/*
 * Holds the single text value reported for one taken file.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One file the third-party server took (its name in the upload).
 */
@Getter
@Setter
public class ThrFileUploadItemEntity {
    private String url;
}
