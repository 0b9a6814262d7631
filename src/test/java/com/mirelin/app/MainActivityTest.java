package com.mirelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.net.*;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

/** 10.77.0.2 is an address of the test JVM's own network namespace. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The prefix ends at the port key, so each caller appends a port number; printSendsTheReceipt
   * expects this data to reach the printer as the text receipt.
   */
  private static final String RECEIPT = "\"host\":\"10.77.0.2\",\"data\":\"cmVjZWlwdA==\",\"port\":";
  private static final String HTML = "\"html\":\"<p>Total</p>\"";
  private ActivityController<MainActivity> app;
  private WebView page;
  /**
   * Keeps callback ids unique within a test, so call() never takes an earlier answer for its own.
   */
  private int calls;

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    page = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  private Bridge bridge() { return (Bridge) shadowOf(page).getJavascriptInterface("androidBridge"); }

  /**
   * Port 0 takes any free port, and a backlog of 1 is what lets printRejects fill the queue with
   * two connections.
   */
  private static ServerSocket printer() throws Exception { return new ServerSocket(0, 1, InetAddress.getByName("10.77.0.2")); }

  /** A page's call; time passes a second a step until its answer comes. */
  private String call(String method, String options) throws Exception {
    String id = "call" + ++calls;
    bridge().postMessage("NetworkPrinter", method, id, "{" + options + "}");
    for (int step = 0; step < 100; step++) {
      // Runs the answer the bridge posted to the main looper; one-second steps let plug-in
      // timeouts expire within 100 virtual seconds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      String script = shadowOf(page).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"" + id + "\"")) return script;
      // Gives sockets and threads real time, which idleFor does not advance.
      Thread.sleep(100);
    }
    return "no answer";
  }

  private static void assertRejected(String message, String answer) {
    assertTrue(answer, answer.contains("\"error\":{\"message\":\"" + message));
  }

  @Test
  public void startsOnAcmeRegister() throws Exception {
    assertEquals("https://www.acme-register.example", page.getUrl());
    assertRejected("Receipt data is empty", call("print", "\"host\":\"10.77.0.2\""));
  }

  @Test
  public void printSendsTheReceipt() throws Exception {
    try (ServerSocket printer = printer()) {
      // The connection completes in the listen backlog before accept, so waiting for the answer
      // first does not block; readAllBytes ends only once the plug-in closes the socket.
      String answer = call("print", RECEIPT + printer.getLocalPort());
      try (Socket socket = printer.accept()) { assertEquals("receipt", new String(socket.getInputStream().readAllBytes())); }
      assertTrue(answer, answer.contains("\"data\":{\"submitted\":true}"));
    }
  }

  @Test
  public void privateIpv4() {
    for (String host : new String[] {"10.0.0.0", "172.16.0.0", "172.31.255.255", "192.168.0.0"}) assertTrue(host, NetworkPrinterRules.privateIpv4(host));
    // Values just outside each range, loopback, a name, an octet over 255 and a leading zero are
    // all refused.
    for (String host : new String[] {"9.255.255.255", "172.15.255.255", "172.32.0.0", "192.167.255.255", "127.0.0.1", "printer.local", "10.0.0.256", "010.0.0.1"}) assertFalse(host, NetworkPrinterRules.privateIpv4(host));
  }

  @Test
  public void printRejects() throws Exception {
    assertRejected("Enter a private shop-network", call("print", RECEIPT + 65536));
    assertRejected("Receipt data is invalid.", call("print", "\"host\":\"10.77.0.2\",\"data\":\"A\""));
    assertRejected("Could not finish sending.", call("print", RECEIPT + 9));
    // Two connections fill the queue, so the next send hangs.
    try (ServerSocket printer = printer(); Socket first = new Socket("10.77.0.2", printer.getLocalPort()); Socket second = new Socket("10.77.0.2", printer.getLocalPort())) {
      // Posted without waiting, this send stays stuck on the full queue while the next call is
      // made.
      bridge().postMessage("NetworkPrinter", "print", "connecting", "{" + RECEIPT + printer.getLocalPort() + "}");
      assertRejected("A receipt is still sending.", call("print", RECEIPT + printer.getLocalPort()));
      page.loadUrl("http://www.acme-register.example");
      // The origin refusal comes although a send is still stuck, so the origin is checked before
      // the busy state; only the scheme differs here.
      assertRejected("Printing is available only inside Acme Register.", call("print", RECEIPT + 9));
    }
  }

  @Test
  @Config(shadows = RenderingWebView.class)
  public void printHtmlHandsTheDocumentToAndroid() throws Exception {
    String answer = call("printHtml", HTML);
    assertTrue(answer, answer.contains("\"success\":true"));
    // The document loads against the register's origin, with a trailing slash, and with scripts
    // off.
    assertEquals("https://www.acme-register.example/", shadowOf(RenderingWebView.last).getLastLoadDataWithBaseURL().baseUrl);
    assertFalse(RenderingWebView.last.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void printHtmlRejects() throws Exception {
    assertRejected("Document is empty or too large.", call("printHtml", ""));
    // Without the rendering shadow the document never finishes loading, so the plug-in's own
    // timeout answers.
    assertRejected("The print document took too long to load.", call("printHtml", HTML));
    // Same scheme and host, but port 8443 makes it another origin.
    page.loadUrl("https://www.acme-register.example:8443/");
    assertRejected("Printing is available only inside Acme Register.", call("printHtml", HTML));
  }

  @Test
  public void shutDownStopsThePrintWorker() throws Exception {
    app.destroy();
    // After destroy the plug-in method throws instead of answering, so the stub bridge's generic
    // failure comes back.
    assertRejected("NetworkPrinter.print failed", call("print", RECEIPT + 9));
  }

  /** Stands in for a renderer: each document finishes loading. */
  @Implements(WebView.class)
  public static class RenderingWebView extends ShadowWebView {
    static WebView last;
    @RealObject WebView real;

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      // Records the WebView that loaded the document, so the test can inspect it.
      last = real;
      // Fires the client's page-load callbacks, which the default shadow never sends, so printHtml
      // sees the document as loaded.
      performSuccessfulPageLoadClientCallbacks();
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
  }
}
