/*
 * Bundles the containers of a session and the snapshot texts; either list is null until set.
 */
package caltevex.velrabex.base.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The RVM detail of a posting to the third-party server: the containers of the session and the
 * snapshots taken.
 */
@Getter
@Setter
public class PostingToTomRobotsEntity {
    private List<Containers> containers;
    private List<String> monitorImg;
}
