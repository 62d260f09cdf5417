/*
 * Spring Boot command-line app that, on startup, downloads one fixed snapshot jar from a Maven
 * repository and copies its .groovy entries into a local "temp" directory, recreating directory
 * entries along the way. run builds the download URL from the repository base plus the artifact's
 * layout path, streams the jar entry by entry, and sends every entry name through resolveEntry
 * before anything is written.
 */
package com.zennomex.hap.cloud.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

@EnableAutoConfiguration
public class DataInitApplication implements CommandLineRunner {

    private static final Logger logger = LoggerFactory.getLogger(DataInitApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(DataInitApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // The default layout turns group, artifact, version and type into a relative path, which
        // is appended to the base URL below.
        MavenArtifactRepository mavenArtifactRepository = new MavenArtifactRepository("internal-snapshots", "http://nexus.repo.example/content/repositories/rdcsnapshot/",
                new DefaultRepositoryLayout(), null, null);
        Artifact oauthServer = new DefaultArtifact("com.zennomex.hap.cloud", "hap-oauth-server", "1.0-SNAPSHOT",
                null, "jar", null, new DefaultArtifactHandler("jar"));

        // Plain concatenation, so the base URL must end with a slash.
        URL url = new URL(mavenArtifactRepository.getUrl() + mavenArtifactRepository.pathOf(oauthServer));
        JarInputStream jarInputStream = new JarInputStream(url.openStream());
        JarEntry jarEntry = null;
        File rootFile = new File("temp");
        if (!rootFile.exists()) {
            rootFile.mkdir();
        }
        byte[] b = new byte[1024];
        // extract the groovy scripts of the jar into the temp directory
        while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
            String name = jarEntry.getName();
            logger.info("name:" + name);
            // mkdir creates a single level, so nested directories depend on their parent entries
            // appearing earlier in the jar.
            if (jarEntry.isDirectory()) {
                resolveEntry(rootFile, name).mkdir();
            } else {
                // Entries of any other type are neither read nor written; getNextJarEntry skips
                // past their bytes.
                if (name.endsWith(".groovy")) {//file
                    File file = resolveEntry(rootFile, name);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        int len = 0;
                        // On a JarInputStream, read returns -1 at the end of the current entry
                        // rather than the whole jar, so this loop copies exactly one file.
                        while ((len = jarInputStream.read(b, 0, b.length)) != -1) {
                            fileOutputStream.write(b, 0, len);
                        }
                    }
                }
            }

        }
        jarInputStream.close();
        rootFile.delete();
    }

    /**
     * Compares canonical paths so that "..": an entry named "../x.groovy" resolves outside "temp/"
     * and throws, aborting run. The trailing separator keeps a sibling such as "temp2" from
     * passing the prefix test.
     */
    private static File resolveEntry(File rootFile, String name) throws IOException {
        File file = new File(rootFile.getAbsolutePath() + File.separator + name);
        String rootPath = rootFile.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Jar entry is outside of the target directory: " + name);
        }
        return file;
    }
}
