package com.torlarex.domain.hardware;

/**
 * Outward root-shell port (dependency inversion). {@code domain} depends on this interface and the
 * implementation is installed via {@link RootShell#set}.
 */
public interface RootShellPort {

  /**
   * Run a root-shell command silently.
   *
   * @param command the shell command to run.
   * @return the result code of the command.
   */
  int execRootSilent(String command);
}
