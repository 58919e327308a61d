/*
 * Wraps one picture string, set by the constructor and changeable through the Lombok setter.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

/** Live-data payload: one picture (a URL or path). */
@Getter
@Setter
public class PictureEntity {

    private String picture;

    public PictureEntity(String picture) {
        this.picture = picture;
    }
}
