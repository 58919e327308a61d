/*
 * Wraps the list of files the server took; the list is null until set.
 */
package caltevex.velrabex.base.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The third-party server's answer to an image upload: the files it took.
 */
@Getter
@Setter
public class ThrFileUploadEntity {
    private List<ThrFileUploadItemEntity> fileNames;
}
