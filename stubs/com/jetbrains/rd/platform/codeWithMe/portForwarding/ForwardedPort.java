// Stand-in for the platform's forwarded port: its configuration and how it is presented.
// Written in Java, as its callers use both targetPortNumber and getTargetPortNumber().
package com.jetbrains.rd.platform.codeWithMe.portForwarding;

import javax.swing.Icon;

public final class ForwardedPort {
  public static final class Presentation {
    public String name;
    public String description;
    public Icon icon;
    public String tooltip;
  }

  private final PortConfiguration configuration;
  private final Presentation presentation = new Presentation();

  public ForwardedPort(PortConfiguration configuration) {
    this.configuration = configuration;
  }

  public PortConfiguration getConfiguration() {
    return configuration;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  /** The port that is forwarded: the client's for a per-client reversed forward, the host's otherwise. */
  public int getTargetPortNumber() {
    return configuration instanceof PortConfiguration.PerClientReversedForward ? configuration.getClientPort() : configuration.getHostPort();
  }
}
