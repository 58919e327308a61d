/*
 * Sends audit log entries to the third-party server through HttpBuilder's Retrofit and
 * L88ThrHttpService, with the full address built per call. sendAuditLogToBackend serialises the
 * payload with Gson into a UTF-8 JSON body. It takes the server domain and request token from
 * L88ThrHttpMethods at call time and hands the unwrapped result to the observer on the main
 * thread.
 */
package caltevex.velrabex.base.http.thr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.http.out.L88ThrHttpService;

import io.reactivex.rxjava3.core.Observer;

import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.ThrAuditLogEntity;
import caltevex.velrabex.base.http.HttpBuilder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Batch requests to the third-party server (its domain, token and audit log path are those of
 * {@link L88ThrHttpMethods}).
 */
public class ThrHttpMethods extends HttpBuilder {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final L88ThrHttpService service = getRetrofit().create(L88ThrHttpService.class);
    private final Gson gson = new Gson();

    private static class SingletonHolder {
        private static final ThrHttpMethods INSTANCE = new ThrHttpMethods();
    }

    public static ThrHttpMethods getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void sendAuditLogToBackend(ThrAuditLogEntity payload, Observer<JsonObject> subscriber) {
        DevConfigEntity.ThirdPartyApiServer server = L88ThrHttpMethods.getInstance().getThirdPartyApiServer();
        String domain = server == null || server.getServerDomain() == null ? "" : server.getServerDomain();
        // Drops one trailing slash before adding AUDIT_LOG: domain "srv/" gives "srv" followed by
        // AUDIT_LOG. With no server or domain, the address is AUDIT_LOG alone.
        String url = (domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain) + L88ThrHttpMethods.AUDIT_LOG;
        toSubscribe(service.sendAuditLog(url, L88ThrHttpMethods.getInstance().getThrServiceRequestToken(),
                RequestBody.create(JSON_TYPE, gson.toJson(payload))).map(new HttpResultFunc<>()), subscriber);
    }
}
