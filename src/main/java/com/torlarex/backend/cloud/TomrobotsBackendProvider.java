package com.torlarex.backend.cloud;

import android.content.Context;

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

import java.io.File;
import java.util.Collections;

/**
 * The own cloud as a backend: transactions, images, requested files, running data and status go
 * to it over its REST API; software comes from the URLs it names.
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
        };
    }
}
