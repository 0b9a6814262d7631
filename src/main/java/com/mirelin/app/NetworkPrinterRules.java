package com.mirelin.app;

final class NetworkPrinterRules {
  private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

  /** True only for a dotted-quad IPv4 literal in 10/8, 172.16/12 or 192.168/16; no name is looked up. */
  static boolean privateIpv4(String host) {
    if (!host.matches("(" + OCTET + "\\.){3}" + OCTET)) return false;
    String[] octets = host.split("\\.");
    int first = Integer.parseInt(octets[0]), second = Integer.parseInt(octets[1]);
    return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
  }
}
