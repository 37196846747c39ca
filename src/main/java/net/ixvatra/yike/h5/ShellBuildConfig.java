package net.ixvatra.yike.h5;

/**
 * Holds the fixed shell entry URL; the class cannot be instantiated.
 */
final class ShellBuildConfig {
  static final String ENTRY = "https://h5.example/app/";

  private ShellBuildConfig() {}
}
