/*
 * Holds one advert record, with Lombok-generated accessors and an empty constructor.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An advert of the idle screen: its picture or video address, the copy kept on the device,
 * its name, type and screen module.
 */
@Getter
@Setter
@NoArgsConstructor
public class AdEntity {
    private int id;
    private String advertName;
    private String advertType;
    private String imgHref;
    private String localCache;
    private String module;

    /**
     * Sets only id, module, imgHref and localCache, so advertName and advertType stay null until
     * set. Note that module comes before imgHref here, which is not the field order.
     */
    public AdEntity(int id, String module, String imgHref, String localCache) {
        this.id = id;
        this.module = module;
        this.imgHref = imgHref;
        this.localCache = localCache;
    }
}
