/*
 * Downloads resources by URL and keeps a copy of each on disk, so later calls read the local copy
 * instead of fetching again. The cache path comes from the URI's host, path and a hash of its
 * query. A missing or empty copy is downloaded under a lock and moved into place only once it is
 * complete. The XML accessors build on the stream accessor, so every form of a resource shares one
 * cache file.
 */
package com.zalsanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.velravel.util.Misc;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;

public class ResourceManager {
    HttpClient client;
    /**
     * Root of the cache tree: the system temporary directory unless setCacheDir replaces it. Files
     * cached under an earlier root are not looked up after a change.
     */
    File directory = FileUtils.getTempDirectory();

    public void setHttpClient(HttpClient client) {
        this.client = client;

    }

    public void setCacheDir(File directory) {
        this.directory = directory;

    }

    public InputStream getResourceAsStream(String resourceURI) throws ResourceAccessException {

        File cacheFile = calcCacheFile(resourceURI);

        // An empty file counts as absent and is fetched again. This unlocked check lets resources
        // that are already cached skip the lock.
        if (!(cacheFile.exists() && cacheFile.length() > 0)) {
            synchronized (this) {
                // downloaded aside, then renamed: the cache file is only ever there whole
                File partFile = new File(cacheFile.getPath() + ".part");
                try {
                    // Checked again under the lock, since another thread may have finished the
                    // download while this one waited.
                    if (!(cacheFile.exists() && cacheFile.length() > 0)) {
                        cacheFile.getParentFile().mkdirs();
                        URL uri = new URL(resourceURI);
                        InputStream is = uri.openStream();
                        FileUtils.copyInputStreamToFile(is, partFile); // closes both streams
                        if (!partFile.renameTo(cacheFile))
                            throw new IOException("Cannot rename " + partFile + " to " + cacheFile);
                    }

                } catch (IOException e) {
                    partFile.delete();
                    throw new ResourceAccessException(e);
                }
            }
        }

        try {
            return new FileInputStream(cacheFile);

        } catch (FileNotFoundException e) {
            throw new ResourceAccessException(e);
        }
    }

    private File calcCacheFile(String resourceURI) throws ResourceAccessException {

        try {
            URI uri = new URI(resourceURI);
            String host = uri.getHost();
            String path = uri.getPath();
            String query = uri.getQuery();
            File cacheFile = null;
            if (query != null && !"".equals(query)) {
                String queryHash = Misc.md5(uri.getQuery());
                // Example: for a URI with host example.org, path /feed and query q=1, the copy
                // goes under example.org, then /feed.d, in a file named by the MD5 of q=1. Each
                // distinct query thus gets its own file, kept apart from the plain path.
                cacheFile = new File(directory, host + "/" + path + ".d/" + queryHash);
            } else {
                cacheFile = new File(directory, host + "/" + path);
            }

            return cacheFile;
        } catch (URISyntaxException e) {
            throw new ResourceAccessException(e);
        }
    }

    public XMLObject getResource(String resourceURI) throws XMLException, ResourceAccessException {
        return new XMLObject(getResourceAsStream(resourceURI));
    }

    public Document getResourceAsDocument(String resourceURI) throws XMLException, ResourceAccessException {
        return this.getResource(resourceURI).getDocument();
    }
}
