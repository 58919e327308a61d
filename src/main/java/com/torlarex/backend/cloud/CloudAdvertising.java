package com.torlarex.backend.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.torlarex.backend.api.AdItem;
import com.torlarex.backend.api.AdvertisingSource;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.init.MachineLogin;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.http.BasicService;
import caltevex.velrabex.base.http.HttpBuilder;

/**
 * The cloud's advertising ({@code getDeviceAd}): each ad's module is its slot, its imgHref the
 * file, an mp4 a video.
 */
final class CloudAdvertising extends HttpBuilder implements AdvertisingSource {

    private static final Gson GSON = new Gson();

    @Override
    public List<AdItem> fetch(MachineSession session) throws BackendException {
        JsonArray ads;
        try {
            ads = getRetrofit().create(BasicService.class).getDeviceAd(session.token)
                    .map(new HttpBuilder.HttpResultFunc<>()).blockingFirst();
        } catch (Throwable e) {
            throw new BackendException("advertising not available: " + MachineLogin.reason(e), e);
        }
        List<AdItem> items = new ArrayList<>();
        for (JsonElement ad : ads) {
            AdEntity entity = GSON.fromJson(ad, AdEntity.class);
            // A protocol-relative href is fetched over https.
            String url = entity.getImgHref().startsWith("http") ? entity.getImgHref() : "https:" + entity.getImgHref();
            items.add(new AdItem(entity.getModule(), url, url.endsWith("mp4"), entity.getAdvertName(), null));
        }
        return items;
    }
}
