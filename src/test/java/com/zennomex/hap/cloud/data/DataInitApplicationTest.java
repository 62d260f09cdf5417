/*
 * Tests DataInitApplication end to end. A local HTTP server, registered as the JVM's HTTP proxy,
 * serves a jar built in memory at one fixed artifact path. The Spring application is then started,
 * and the test checks what ends up under the temp directory. Each test calls serveJar before
 * running the application; cleanUp then stops the server, restores the system properties and
 * deletes temp, so proxy settings and files do not carry over between tests.
 */
package com.zennomex.hap.cloud.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.util.FileSystemUtils;

class DataInitApplicationTest {

    private static final String JAR_PATH = "/content/repositories/rdcsnapshot/com/zennomex/hap/cloud/"
            + "hap-oauth-server/1.0-SNAPSHOT/hap-oauth-server-1.0-SNAPSHOT.jar";

    /**
     * The snapshot is taken when the test instance is built, before serveJar sets the proxy
     * properties. JUnit creates one instance per test method, so each test restores its own
     * snapshot.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();

    private HttpServer server;

    @AfterEach
    void cleanUp() {
        // Requires that serveJar ran, since server is only assigned there.
        server.stop(0);
        System.setProperties(savedProperties);
        FileSystemUtils.deleteRecursively(new File("temp"));
    }

    /** Serves a jar of the given name and content pairs at the artifact's path, as the JVM's HTTP proxy. */
    private void serveJar(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            // Entries alternate name and content, so an odd count fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new JarEntry(entries[i]));
                jar.write(entries[i + 1].getBytes());
            }
        }
        // Port 0 lets the OS pick a free port, which is read back below as the proxy port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = JAR_PATH.equals(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; any path other than JAR_PATH gets it.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.size() : -1);
            if (found) {
                bytes.writeTo(exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Test
    void writesTheGroovyScriptsOfTheJarUnderTemp() throws IOException {
        // "db/" with empty content is a directory entry. Only the .groovy entries are expected to
        // be written.
        serveJar("init.groovy", "println 'init'", "db/", "", "db/users.groovy", "println 'users'",
                "application.properties", "a=b");
        SpringApplication.run(DataInitApplication.class).close();
        assertThat(Files.readString(Path.of("temp/init.groovy"))).isEqualTo("println 'init'");
        assertThat(Files.readString(Path.of("temp/db/users.groovy"))).isEqualTo("println 'users'");
        assertThat(new File("temp/application.properties")).doesNotExist();
    }

    @Test
    void refusesAnEntryOutsideTemp() throws IOException {
        // "../" would resolve to the working directory, beside temp. The run must fail with that
        // IOException as root cause and write nothing there.
        serveJar("../escaped.groovy", "println 'out'");
        assertThatThrownBy(() -> SpringApplication.run(DataInitApplication.class)).rootCause()
                .isInstanceOf(IOException.class).hasMessageStartingWith("Jar entry is outside of the target directory");
        assertThat(new File("escaped.groovy")).doesNotExist();
    }
}
