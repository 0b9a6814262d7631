/*
 * Exposes two printing calls to the web layer of a Capacitor app, and each call is first gated by
 * trusted(), which checks the WebView's current URL. print decodes Base64 receipt bytes and sends
 * them over raw TCP on one background worker. The busy flag allows only one send at a time, and a
 * main-thread handler closes the socket after 15 seconds. printHtml renders markup in an offscreen
 * WebView with scripts and file access turned off, then hands it to Android's print service once
 * loading finishes, or rejects after the same 15 seconds.
 */
package com.mirelin.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "NetworkPrinter")
public class NetworkPrinterPlugin extends Plugin {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private final Handler handler = new Handler(Looper.getMainLooper());

  private boolean trusted() {
    // getUrl must be read on the UI thread, so the lookup runs there through runOnUiThread, and
    // join blocks the caller until the URL comes back.
    Uri uri = Uri.parse(CompletableFuture.supplyAsync(() -> getBridge().getWebView().getUrl(), getActivity()::runOnUiThread).join());
    // A port of -1 means the URL names no explicit port, so both the default form and an explicit
    // 443 pass, while any other scheme, host or port fails.
    return "https".equals(uri.getScheme()) && ("acme-register.example".equals(uri.getHost()) || "www.acme-register.example".equals(uri.getHost())) && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  @PluginMethod
  public void print(PluginCall call) {
    if (!trusted()) { call.reject("Printing is available only inside Acme Register."); return; }
    String host = call.getString("host", "");
    // A missing port falls back to 9100 before the range check below.
    Integer port = call.getInt("port", 9100);
    String encoded = call.getString("data", "");
    if (!NetworkPrinterRules.privateIpv4(host) || port == null || port < 1 || port > 65535) { call.reject("Enter a private shop-network IPv4 address and valid TCP port."); return; }
    // 2,000,000 Base64 characters decode to at most 1,500,000 bytes, which bounds the buffer held
    // for the send.
    if (encoded.isEmpty() || encoded.length() > 2_000_000) { call.reject("Receipt data is empty or too large."); return; }
    byte[] bytes;
    // Malformed Base64 throws IllegalArgumentException and is rejected rather than sent.
    try { bytes = Base64.decode(encoded, Base64.NO_WRAP); }
    catch (IllegalArgumentException error) { call.reject("Receipt data is invalid."); return; }
    // Only the caller that flips busy from false to true goes on. The finally block resets it
    // after the send ends, whether it succeeded or failed, so a second receipt is refused until
    // then.
    if (!busy.compareAndSet(false, true)) { call.reject("A receipt is still sending. Check the printer before trying again."); return; }
    worker.execute(() -> {
      Socket socket = new Socket();
      // Closing the socket aborts a send that hangs too long.
      Runnable timeout = () -> { try { socket.close(); } catch (Exception ignored) {} };
      // This limit covers connect plus write together, while connect alone gets 5 seconds;
      // whichever limit hits first ends the attempt through the catch block.
      handler.postDelayed(timeout, 15_000);
      try {
        socket.connect(new InetSocketAddress(host, port), 5_000);
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
        JSObject result = new JSObject();
        result.put("submitted", true);
        // Resolving means the bytes were flushed to the socket, not that the printer produced
        // paper.
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Could not finish sending. Check printer power, IP, TCP port and the same Wi-Fi network. Part of the receipt may have printed; check the paper before retrying.");
      } finally {
        // Removing the pending close keeps it from firing later against a send that has already
        // ended.
        handler.removeCallbacks(timeout);
        try { socket.close(); } catch (Exception ignored) {}
        busy.set(false);
      }
    });
  }

  @PluginMethod
  public void printHtml(PluginCall call) {
    if (!trusted()) { call.reject("Printing is available only inside Acme Register."); return; }
    String html = call.getString("html", "");
    if (html.isEmpty() || html.length() > 2_000_000) { call.reject("Document is empty or too large."); return; }
    getActivity().runOnUiThread(() -> {
      WebView view = new WebView(getContext());
      view.getSettings().setJavaScriptEnabled(false);
      view.getSettings().setAllowFileAccess(false);
      view.getSettings().setAllowContentAccess(false);
      // Guards so that exactly one of the timeout and onPageFinished goes on; a later
      // onPageFinished for the same view returns early.
      AtomicBoolean started = new AtomicBoolean(false);
      Runnable timeout = () -> { if (started.compareAndSet(false, true)) { view.destroy(); call.reject("The print document took too long to load."); } };
      handler.postDelayed(timeout, 15_000);
      view.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView webView, String url) {
          if (!started.compareAndSet(false, true)) return;
          handler.removeCallbacks(timeout);
          PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
          if (manager == null) { view.destroy(); call.reject("Android printing is unavailable."); return; }
          PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Acme Register receipt");
          // Wraps the WebView adapter so the view is destroyed once printing finishes.
          PrintDocumentAdapter managed = new PrintDocumentAdapter() {
            @Override public void onStart() { adapter.onStart(); }
            @Override public void onLayout(PrintAttributes oldA, PrintAttributes newA, CancellationSignal s, LayoutResultCallback cb, Bundle e) { adapter.onLayout(oldA, newA, s, cb, e); }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest, CancellationSignal s, WriteResultCallback cb) { adapter.onWrite(pages, dest, s, cb); }
            @Override public void onFinish() { adapter.onFinish(); view.destroy(); }
          };
          // The call resolves once the system print screen has been requested, before the user
          // prints or cancels; the wrapper's onFinish destroys the view afterward.
          try { manager.print("Acme Register receipt", managed, new PrintAttributes.Builder().build()); call.resolve(); }
          catch (Exception error) { view.destroy(); call.reject("Could not open Android’s print screen."); }
        }
      });
      // Relative URLs in the markup resolve against this base, and with JavaScript disabled only
      // the static content is laid out.
      view.loadDataWithBaseURL("https://www.acme-register.example/", html, "text/html", "UTF-8", null);
    });
  }

  /**
   * shutdownNow interrupts a running send and drops any queued ones.
   */
  @Override protected void handleOnDestroy() { worker.shutdownNow(); }
}
