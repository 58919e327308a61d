package com.torlarex.backend.cloud;

import android.content.Context;

import com.caltevex.velrabex.entity.BarcodeEntity;
import com.torlarex.backend.api.AdvertisingSource;
import com.torlarex.backend.api.ArticleCatalogSource;
import com.torlarex.backend.api.ArticleSyncResult;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendProvider;
import com.torlarex.backend.api.ImageSink;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RequestedFileSink;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.backend.api.RunningDataSink;
import com.torlarex.backend.api.SoftwareSource;
import com.torlarex.backend.api.StatusReporter;
import com.torlarex.backend.api.TransactionSink;
import com.torlarex.backend.init.StandardBarcodes;
import com.torlarex.data.barcode.BarcodeStore;

import java.io.File;
import java.util.Collections;

/**
 * The own cloud as a backend: transactions, images, requested files, running data and status go
 * to it over its REST API; software comes from the URLs it names, advertising and the article list
 * from the cloud.
 */
public final class TomrobotsBackendProvider implements BackendProvider {

    private final Context context;

    public TomrobotsBackendProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String key() {
        return RouteFlagSelector.CLOUD;
    }

    @Override
    public Backend create(MachineSession session, MachineConfig machine) {
        CloudImageSink images = new CloudImageSink(context);
        RequestedFileSink requestedFiles = new CloudRequestedFileSink(images);
        RunningDataSink runningData = new CloudRunningDataSink();
        StatusReporter status = new CloudStatusReporter();
        TransactionSink transactions = new CloudTransactionSink(new CloudBoxTypes());
        SoftwareSource software = (s, url, into) -> Downloads.to(url, Collections.emptyMap(), into);
        AdvertisingSource advertising = new CloudAdvertising();
        // A newer list than the machine holds replaces its articles, and the cloud hears the version.
        ArticleCatalogSource articles = s -> {
            StandardBarcodes barcodes = new StandardBarcodes();
            BarcodeEntity list = barcodes.fetchIfNewer(BarcodeStore.currentVersion());
            BarcodeStore.Outcome stored = list == null ? BarcodeStore.unchanged()
                    : BarcodeStore.importList(list.getVersion(), list.getList());
            if (stored.changed) {
                barcodes.reportVersion(stored.version);
            }
            return new ArticleSyncResult(stored.changed, stored.version, stored.toString());
        };
        return new Backend() {
            @Override
            public String key() {
                return RouteFlagSelector.CLOUD;
            }

            @Override
            public ImageSink images() {
                return images;
            }

            @Override
            public RequestedFileSink requestedFiles() {
                return requestedFiles;
            }

            @Override
            public RunningDataSink runningData() {
                return runningData;
            }

            @Override
            public StatusReporter status() {
                return status;
            }

            @Override
            public TransactionSink transactions() {
                return transactions;
            }

            @Override
            public SoftwareSource software() {
                return software;
            }

            @Override
            public AdvertisingSource advertising() {
                return advertising;
            }

            @Override
            public ArticleCatalogSource articles() {
                return articles;
            }
        };
    }
}
