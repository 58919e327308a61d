/*
 * Holds the object-store access the device receives, as plain fields with hand-written accessors.
 * StsConfig nests the credential set with its status code. Nothing here checks the code or the
 * expiry, so a caller has to test them itself before using the keys.
 */
package caltevex.velrabex.base.entity;

/**
 * Object store (OSS) access of the device: bucket, endpoint, public host of the objects, and the
 * temporary STS credentials.
 */
public class OssEntity {
    private String host;
    private String bucket;
    private String endpoint;
    /**
     * null until set; getSts_config().getStatusCode() then throws NullPointerException.
     */
    private StsConfig sts_config;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public StsConfig getSts_config() {
        return sts_config;
    }

    public void setSts_config(StsConfig sts_config) {
        this.sts_config = sts_config;
    }

    /**
     * STS credentials; StatusCode 200 when the server issued them.
     */
    public static class StsConfig {
        /**
         * A primitive int, so a missing code reads 0, which is not 200.
         */
        private int StatusCode;
        private String AccessKeyId;
        private String AccessKeySecret;
        private String SecurityToken;
        /**
         * Kept as text; telling whether the credentials have expired means parsing it.
         */
        private String Expiration;

        public int getStatusCode() {
            return StatusCode;
        }

        /**
         * The fields begin with a capital letter and differ from the parameter names, so the
         * setters assign them without this.
         */
        public void setStatusCode(int statusCode) {
            StatusCode = statusCode;
        }

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            AccessKeyId = accessKeyId;
        }

        public String getAccessKeySecret() {
            return AccessKeySecret;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            AccessKeySecret = accessKeySecret;
        }

        public String getSecurityToken() {
            return SecurityToken;
        }

        public void setSecurityToken(String securityToken) {
            SecurityToken = securityToken;
        }

        public String getExpiration() {
            return Expiration;
        }

        public void setExpiration(String expiration) {
            Expiration = expiration;
        }
    }
}
