/*
 * Connects the update jobs to Android and to whichever backends are active. The constructor builds
 * the working and APK folders, carries over an old job, and creates a result store. It also builds
 * two lambdas: a courier that sends each command result to the backend with the matching key, and
 * a fetch that resumes downloads through that backend's software source. Two single-thread daemon
 * executors run the work: one belongs to the jobs, the other repeatedly flushes results. Callers
 * must call start() after construction to begin both. Device plugs the package manager, a su shell
 * and the system installer into the jobs' environment.
 */
package com.torlarex.runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.CommandResultSink;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SoftwareSource;
import com.torlarex.backend.runtime.update.CommandResults;
import com.torlarex.backend.runtime.update.UpdateJobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.utils.AutoInstaller;

/**
 * App updates: the jobs download via the active backend's software source, then
 * install and report — see {@link UpdateJobs} for the lifecycle. Results ride a
 * {@link CommandResults} courier through the active backend.
 */
final class AppUpdates {

  /** Result-courier period. */
  static final long RESULTS_POLL_MILLIS = 5_000L;

  static final long TOUCH_GRACE_MILLIS = 120_000L;

  static final long CUSTOMER_GRACE_MILLIS = 600_000L;

  /** pm install timeout. */
  static final long INSTALL_TIMEOUT_MINUTES = 10L;

  private final UpdateJobs jobs;
  private final CommandResults results;
  /**
   * Used both by the pump loop and by the flush callback given to the jobs, so both paths deliver
   * results the same way.
   */
  private final CommandResults.Courier courier;
  private final ScheduledExecutorService resultsThread;
  private final Consumer<String> log;

  AppUpdates(
      Context context,
      Supplier<ActiveBackends> backends,
      Supplier<MachineSession> session,
      BooleanSupplier customerDetected,
      Consumer<String> log) {
    // The long-lived Device and the folders are built from the application context, not from the
    // context that was passed in.
    Context app = context.getApplicationContext();
    this.log = log;
    // Internal folder that holds the job state and command-results.json.
    File working = new File(app.getFilesDir(), "update");
    // Falls back to internal storage when external storage is unavailable.
    File apkDir = app.getExternalFilesDir("update");
    if (apkDir == null) {
      apkDir = new File(working, "apk");
    }

    // Carries over an update job left behind by the old runtime.
    LegacyUpdateJob.adopt(new File(app.getFilesDir(), "sg_backend"), working, "portal", log);

    CommandResults results = new CommandResults(
        new File(working, "command-results.json"),
        System::currentTimeMillis,
        SystemClock::elapsedRealtime,
        log);
    this.results = results;

    // Whichever backend is active takes the result and the download request.
    this.courier = (backendKey, id, result) -> {
      // Throws when the keyed backend or the session is missing. A backend with no result sink
      // instead logs the dropped result and returns false.
      Backend backend = backend(backends, backendKey);
      if (backend == null) {
        throw new BackendException(backendKey + " is not active (yet)");
      }
      CommandResultSink sink = backend.commandResults();
      if (sink == null) {
        log.accept("[AppUpdates.courier] " + backendKey + " takes no command results "
            + "— " + id + " " + result + " dropped");
        return false;
      }
      MachineSession current = session.get();
      if (current == null) {
        throw new BackendException("no session yet");
      }
      return sink.report(current, id, result);
    };

    // Resumes the artifact download into dest through the keyed backend's software source. It
    // throws when that backend is inactive, has no software source, or there is no session yet.
    UpdateJobs.Fetch fetch = (fetchBackendKey, fetchArtifactId, dest, progress) -> {
      Backend backend = backend(backends, fetchBackendKey);
      SoftwareSource software = backend == null ? null : backend.software();
      if (software == null) {
        throw new BackendException(fetchBackendKey + " cannot deliver software right now");
      }
      MachineSession current = session.get();
      if (current == null) {
        throw new BackendException("no session yet");
      }
      software.resume(current, fetchArtifactId, dest, progress);
    };

    // Executor handed to the jobs. Its thread is a daemon, so it does not keep the process alive.
    ScheduledExecutorService owner =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread thread = new Thread(r, "app-update");
              thread.setDaemon(true);
              return thread;
            });
    // A single thread, so flush rounds never run in parallel.
    this.resultsThread =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread thread = new Thread(r, "command-results");
              thread.setDaemon(true);
              return thread;
            });
    // Besides the periodic pump, the jobs can trigger a flush through the callback passed here.
    this.jobs = new UpdateJobs(
        working,
        apkDir,
        fetch,
        new Device(app, customerDetected, log),
        results,
        () -> results.flush(courier),
        System::currentTimeMillis,
        SystemClock::elapsedRealtime,
        owner,
        log);
  }

  /**
   * Starts the jobs, then queues the first pump, which keeps rescheduling itself on resultsThread.
   */
  void start() {
    jobs.start();
    resultsThread.execute(this::pump);
  }

  /** Hands a backend command to the update jobs. */
  void onCommand(String backendKey, MachineCommand command) {
    jobs.onCommand(backendKey, command);
  }

  /** Current state of the update jobs. */
  UpdateJobs.Snapshot snapshot() {
    return jobs.snapshot();
  }

  /**
   * Tries one flush; its returned delay is the wait until the next one, clamped between
   * one second and {@link #RESULTS_POLL_MILLIS}.
   */
  private void pump() {
    // Examples of the clamp: a returned wait of 0 gives 1,000 ms; 60,000 gives 5,000 ms; a thrown
    // RuntimeException also gives 5,000 ms.
    long wait;
    try {
      wait = results.flush(courier);
    } catch (RuntimeException e) {
      log.accept("[AppUpdates.pump] " + e);
      wait = RESULTS_POLL_MILLIS;
    }
    resultsThread.schedule(this::pump, Math.max(1_000L, Math.min(wait, RESULTS_POLL_MILLIS)), TimeUnit.MILLISECONDS);
  }

  /**
   * Checks the primary backend first, then the mirrors, and returns the first whose key matches.
   * Returns null when no backends are active or none matches.
   */
  private static Backend backend(Supplier<ActiveBackends> backends, String key) {
    ActiveBackends active = backends.get();
    if (active == null) {
      return null;
    }
    List<Backend> all = new ArrayList<>();
    all.add(active.primary);
    all.addAll(active.mirrors);
    for (Backend b : all) {
      if (b.key().equals(key)) {
        return b;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------------

  /** Android behind {@link UpdateJobs.Environment}. */
  static final class Device implements UpdateJobs.Environment {

    private final Context context;
    private final BooleanSupplier customerDetected;
    private final Consumer<String> log;

    Device(Context context, BooleanSupplier customerDetected, Consumer<String> log) {
      this.context = context;
      this.customerDetected = customerDetected;
      this.log = log;
    }

    /**
     * The machine counts as idle only while no customer is detected.
     */
    @Override
    public boolean idle() {
      try {
        return !customerDetected.getAsBoolean();
      } catch (RuntimeException e) {
        log.accept("[AppUpdates.Device.idle] " + e);
        return false; // no answer is treated as busy
      }
    }

    /**
     * An IOException from starting or talking to su leads to the system installer, posted to the
     * main thread. An interrupt sets the flag again and reports failure.
     */
    @Override
    public boolean install(File apk) {
      // Installs as root; without su the system installer takes over.
      try {
        return installWithRoot(apk);
      } catch (IOException e) {
        log.accept("[AppUpdates.Device.install] no su ("
            + e.getMessage()
            + ") — the system installer");
        // The installer runs asynchronously, so the attempt counts as success.
        new Handler(Looper.getMainLooper()).post(() -> AutoInstaller.getDefault(context).install(apk));
        return true;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    /** Runs {@code pm install} in a {@code su} shell and collects its output. */
    private boolean installWithRoot(File apk) throws IOException, InterruptedException {
      // Starts a root shell. The pm command is written to its stdin below.
      Process root = new ProcessBuilder("su")
          .redirectErrorStream(true) // stderr joins the collected output
          .start();
      StringBuffer out = new StringBuffer();
      // Drains the output on its own thread so the shell cannot block on a full pipe. StringBuffer
      // is used because this thread appends while the calling thread reads.
      Thread reader =
          new Thread(
              () -> {
                try (BufferedReader r =
                    new BufferedReader(
                        new InputStreamReader(root.getInputStream(), StandardCharsets.UTF_8))) {
                  String line;
                  while ((line = r.readLine()) != null) {
                    // Joins lines with " | ", so the lines "Performing" and "Success" become
                    // "Performing | Success".
                    if (out.length() > 0) {
                      out.append(" | ");
                    }
                    out.append(line.trim());
                  }
                } catch (IOException exited) {
                  // The pipe closes when the process ends.
                }
              },
              "pm-install-output");
      reader.setDaemon(true);
      reader.start();
      try {
        try (OutputStream in = root.getOutputStream()) {
          // The trailing exit makes the shell end once pm returns, which lets waitFor complete.
          in.write(("pm install -r -d " + quoted(apk.getAbsolutePath()) + "\nexit\n")
              .getBytes(StandardCharsets.UTF_8));
          in.flush();
        }
        // When the timeout runs out the method gives up and returns false. The finally block still
        // destroys the shell.
        if (!root.waitFor(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
          log.accept("[AppUpdates.Device.installWithRoot] pm install did not end in "
              + INSTALL_TIMEOUT_MINUTES
              + " min — given up: "
              + out);
          return false;
        }
        // Waits up to two seconds for the reader, so trailing output is collected before the
        // Failure check.
        reader.join(2_000);
        int exit = root.exitValue();
        // pm reports a failure as "Failure [reason]" in its output.
        log.accept("[AppUpdates.Device.installWithRoot] pm install exit " + exit + ": " + out);
        return exit == 0 && !out.toString().contains("Failure");
      } finally {
        root.destroy();
      }
    }

    /** Quotes a path as one shell word. */
    static String quoted(String path) {
      // Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
      return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Reads package info from the APK file. Returns null when the file cannot be parsed or parsing
     * throws.
     */
    @Override
    public UpdateJobs.ApkInfo inspect(File apk) {
      try {
        PackageInfo info =
            context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags());
        return info == null ? null : info(info);
      } catch (RuntimeException e) {
        log.accept("[AppUpdates.Device.inspect] " + e);
        return null;
      }
    }

    @Override
    public UpdateJobs.ApkInfo installed() {
      try {
        // Describes the running app's own package in the same form, for comparison with an
        // inspected APK.
        return info(context.getPackageManager().getPackageInfo(context.getPackageName(), flags()));
      } catch (PackageManager.NameNotFoundException | RuntimeException e) {
        log.accept("[AppUpdates.Device.installed] " + e);
        return null;
      }
    }

    /**
     * Walks up to the nearest folder that exists. For example, an update/apk folder not yet
     * created is measured on update or its parent. Returns 0 when no ancestor exists.
     */
    @Override
    public long usableSpace(File dir) {
      File d = dir;
      while (d != null && !d.exists()) {
        d = d.getParentFile();
      }
      return d == null ? 0 : d.getUsableSpace();
    }

    @Override
    public File archiveDir() {
      return new File(StoragePaths.BASE_APP_UPDATE);
    }

    /**
     * On Android P and later, asks for both the new signing info and the legacy signatures, so
     * info() can fall back.
     */
    private static int flags() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
          : PackageManager.GET_SIGNATURES;
    }

    /**
     * Prefers the content signers on P and later and uses the legacy signatures when there are
     * none. Each signer becomes a SHA-256 hex fingerprint in a set, so duplicate signers collapse
     * into one. The version is the long version code on P and later.
     */
    private static UpdateJobs.ApkInfo info(PackageInfo info) {
      Signature[] signers = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
        // The content signers, not the signing history.
        signers = info.signingInfo.getApkContentsSigners();
      }
      if (signers == null || signers.length == 0) {
        @SuppressWarnings("deprecation")
        Signature[] legacy = info.signatures;
        signers = legacy;
      }

      Set<String> fingerprints = new HashSet<>();
      if (signers != null) {
        for (Signature signature : signers) {
          fingerprints.add(sha256(signature.toByteArray()));
        }
      }
      long version =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? info.getLongVersionCode()
              : info.versionCode;
      return new UpdateJobs.ApkInfo(info.packageName, version, info.versionName, fingerprints);
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte, or "?" when SHA-256 is unavailable.
     */
    private static String sha256(byte[] bytes) {
      try {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
          hex.append(String.format("%02x", b));
        }
        return hex.toString();
      } catch (NoSuchAlgorithmException e) {
        return "?";
      }
    }
  }
}
