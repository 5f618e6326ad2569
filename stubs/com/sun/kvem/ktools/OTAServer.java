// Stand-in for the toolkit's over-the-air provisioning server: a loopback HTTP server
// (com.sun.net.httpserver) that serves the files under -dir, so an emulator can fetch a
// project's page, JAD and jar as a phone would. Each request is logged to System.out.
package com.sun.kvem.ktools;

import com.sun.kvem.util.ToolkitResources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

public class OTAServer {
    private static HttpServer server;
    private static String host = "localhost";
    private static int httpsPort = 8443;

    /** Options: -dir root, -host name, -port n (8080; a free one if taken), -https_port n. */
    public static void start(String[] args) throws IOException {
        String dir = ".";
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-dir"))
                dir = args[i + 1];
            else if (args[i].equals("-host"))
                host = args[i + 1];
            else if (args[i].equals("-port"))
                port = Integer.parseInt(args[i + 1].trim());
            else if (args[i].equals("-https_port"))
                httpsPort = Integer.parseInt(args[i + 1].trim());
        }
        try {
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (BindException ex) {
            server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        }
        server.createContext("/", new FileHandler(new File(dir).getCanonicalFile()));
        server.start();
    }

    public static String getHostName() {
        return host;
    }

    public static int getServerPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static int getHttpsServerPort() {
        return httpsPort;
    }

    private static class FileHandler implements HttpHandler {
        private final File root;

        FileHandler(File root) {
            this.root = root;
        }

        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            int status = file.isFile() ? 200 : 404;
            System.out.println(ToolkitResources.format("OTA_REQUEST",
                    ex.getRequestMethod(), path, String.valueOf(status)));
            if (status != 200) {
                ex.sendResponseHeaders(status, -1);
                ex.close();
                return;
            }
            String name = file.getName();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor"
                    : name.endsWith(".jar") ? "application/java-archive"
                    : name.endsWith(".html") ? "text/html" : "application/octet-stream");
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                InputStream in = new FileInputStream(file);
                OutputStream out = ex.getResponseBody();
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                } finally {
                    in.close();
                }
            }
            ex.close();
        }
    }
}
