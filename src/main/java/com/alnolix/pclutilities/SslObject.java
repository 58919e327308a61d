package com.alnolix.pclutilities;

import java.io.File;
import java.io.Serializable;

/**
 * A SSLObject describes a certificate given either as a file or as a resource of a package.
 */
@Deprecated
public class SslObject implements Serializable {

    /** serial UID */
    private static final long serialVersionUID = 1L;

    /** Broadcast intent action to use in order to push a SSL certificate to PCLService. */
    public static final String ACTION_SSL_NOTIFY = "com.alnolix.pclservice.intent.action.SSL_NOTIFY";

    /** Name to use as intent extra for value of PclSsl.SslState. */
    public static final String EXTRA_SSL_STATE = "SSL_STATE";

    /** The package where the certificate resource is stored */
    private String mPackageName = null;
    /** The certificate name (generally for resource type) */
    private String mName = null;
    /** The certificate password (if needed) */
    private String mPassword = null;

    /** The certificate file path */
    private String mOldPath = null;

    /**
     * Create a SSLObject with a certificate type (PKCS#12 file).
     *
     * @param certificateFile The direct reference to certificateFile file.
     * @param password The certificateFile password
     */
    public SslObject(File certificateFile, String password) {
        // Throws NullPointerException if certificateFile is null; only the path is kept, not the
        // File.
        mOldPath = certificateFile.getPath();
        mPassword = password;
    }

    /**
     * Create a SSLObject with a certificate type (Resource).
     *
     * @param packageName The package where target resource name is stored.
     * @param name The resource name.
     * @param password The certificate password
     */
    public SslObject(final String packageName, final String name, String password) {
        // Resource form: mOldPath stays null, so getPath returns null for objects built this way.
        mPackageName = packageName;
        mName = name;
        mPassword = password;
    }

    public String getPath() {
        return mOldPath;
    }

    public void setFile(File certificateFile) {
        // The file path and the package and name fields are independent; setting one does not
        // clear the other.
        mOldPath = certificateFile.getPath();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * The password is kept as plain text and is part of the serialized form.
     */
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPackage() {
        return mPackageName;
    }

    public void setPackage(String packageName) {
        this.mPackageName = packageName;
    }
}
