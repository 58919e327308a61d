package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

/** One advertisement: its slot, source URL, kind and the local file it is cached in. */
@Getter
@Setter
public class AdEntity {

    private String module;
    private String url;
    private boolean video;
    private String title;
    private String localCache;
}
