/*
 * Checks that the main screen opens WebActivity only when a HEAD request to ConfigApp.WEBPAGE
 * answers 200. Each test starts an HttpServer on a free local port and points WEBPAGE at it before
 * starting the main screen. Its handler counts HEAD requests and answers every request with the
 * given code and no body.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebTest extends PruebaBase {

    /** Starts the main screen with the web page on a server of this machine that answers codigo. */
    static MainActivity conServidor(int codigo, AtomicInteger pedidos) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            if (intercambio.getRequestMethod().equals("HEAD")) pedidos.incrementAndGet();
            // A length of -1 sends the status with no body.
            intercambio.sendResponseHeaders(codigo, -1);
            intercambio.close();
        });
        servidor.start();
        // Set before principal(), since the main screen checks the page when it starts.
        ConfigApp.WEBPAGE = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        return principal();
    }

    @Test
    public void abreLaPaginaCuandoResponde200() throws Exception {
        MainActivity main = conServidor(200, new AtomicInteger());
        // The check runs in the background, so the started activity appears only later.
        esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebView is the content view's first child.
        WebView vista = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ConfigApp.WEBPAGE, shadowOf(vista).getLastLoadedUrl());
    }

    @Test
    public void noAbreNadaConOtraRespuesta() throws Exception {
        AtomicInteger pedidos = new AtomicInteger();
        MainActivity main = conServidor(404, pedidos);
        // Runs once the page check has finished and posted its result.
        AtomicBoolean hecho = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> hecho.set(true));
        // Both must hold: the HEAD request reached the server, and the queued task proves the
        // check finished, so the null below is not just too early.
        esperar(() -> pedidos.get() == 1 && hecho.get());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
