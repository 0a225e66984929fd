package org.velravel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * File Manager
 * 
 *
 */
public class FileManager {

    static Logger logger = Logger.getLogger(FileManager.class);

    /**
     * Default Directory where manager stores files
     */
    File tempDirectory;

    /**
     * Indicates if temporary files must be destroyed on gc()
     */
    boolean removeOnFinalize = false;


    HashMap<URL, TempFile> urlCache;

    /**
     * Create Manager
     * 
     * @param directory where files will be located
     * @param removeOnFinalize remove temporary files when manager is destroyed
     */
    public FileManager(File directory, boolean removeOnFinalize) {
        this.tempDirectory = directory;
        this.removeOnFinalize = removeOnFinalize;
        this.urlCache = new HashMap();
    }

    /**
     * Create Manager
     *
     * @param directory where files will be located
     */
    public FileManager(File directory) {
        this(directory, false);
    }




    /**
     * Create Manager with default temporary directory
     * 
     */
    public
    FileManager() {
        this.tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        this.urlCache = new HashMap();
    }


    /**
     * Set directory
     * 
     * @param directory
     */
    public
    void setDirectory(File directory) {
        this.tempDirectory = directory;
    }


    /**
     * Create temporary file
     * 
     * @return tempory file
     */
    public
    File newTempFile() {
        return makeTempFile(true);
    }

    public
    TempFile makeTempFile(boolean ready) {
        // A TempFile created with ready=false makes callers of newTempFile(URL) wait until it is
        // marked ready.
        return new TempFile(tempDirectory, ready);
    }


    /**
     * Build timestamped temporary file
     * 
     * @param prefix Prefix to use
     * @return File result
     */
    public
    File newTimeStampedTempFile(String prefix, String suffix) {
        return makeTimeStampedTempFile(prefix,suffix,true);
    }

    TempFile makeTimeStampedTempFile(String prefix, String suffix, boolean ready) {
        String timestamp = Misc.formatTimestamp(new Date());
        String filename = prefix + timestamp;
        File tempFile = new File(tempDirectory, filename+suffix);
        int counter = 0;
        // If the name is taken, a counter is appended before the suffix: cache.T.x.png, then
        // cache.T1.x.png, cache.T2.x.png.
        while (tempFile.exists()) {
            counter++;
            tempFile = new File(tempDirectory, filename+counter+suffix);
        }
        return new TempFile(tempDirectory, tempFile.getName(), ready);
    }




    /**
     * Write given content to a temporary file
     * 
     * @param content to write to the file
     * @return file
     * @throws IOException ooops
     */
    public
    File newTempFile(String content) throws IOException {
        File tempFile = newTempFile();
        StringReader sr = new StringReader(content);
        // FileWriter writes with the platform default charset.
        FileWriter fw = new FileWriter(tempFile);
        try {
            IOUtils.copy(sr, fw);
        } finally {
            fw.close();
        }
        return tempFile;
    }



    public
    File newTempFile(URL locationURL) throws IOException {
        TempFile file = null;
        boolean mine = false;
        // Both the lookup and the insert happen under one lock, so exactly one caller per URL gets
        // mine = true and downloads the file.
        synchronized(urlCache) {
            boolean haveCachedVersion = urlCache.containsKey(locationURL);
            if (haveCachedVersion)
                file = urlCache.get(locationURL);
            else {
                mine = true;
                // The last path segment is kept in the suffix so that the file name keeps the
                // URL's extension.
                String filename = new File(locationURL.getPath()).getName();
                file = makeTimeStampedTempFile("cache.", "."+filename, false);
                urlCache.put(locationURL,file);
            }
        }
        try {
            // the first caller downloads the content, the others wait until the file is ready
            if (mine) {
                IOException e = null;
                try {
                    InputStream is = locationURL.openStream();
                    FileUtils.copyInputStreamToFile(is, file); // closes both streams
                } catch (IOException ex) {
                    e = ex;
                    // a failed download is not kept for the next request
                    synchronized(urlCache) {
                        urlCache.remove(locationURL);
                    }
                    file.delete();
                } finally {
                    // This runs in finally so that waiting callers are released even when the
                    // download fails.
                    file.setReady(true);
                    synchronized(file) {
                        file.notifyAll();
                    }
                }

                if (e!=null)
                    throw e;
            } else {
                synchronized(file) {
                    // The timed wait rechecks the flag at least once a second. This covers a
                    // notifyAll that happens before this thread starts waiting, as well as
                    // spurious wakeups.
                    while (!file.isReady())
                        file.wait(1000);
                }
            }
            return file;
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported to the caller as an IOException.
            throw new IOException(e);
        }
    }


    /**
     * Finalize
     */
    @Override
    public
    void finalize() {
        logger.debug("Purging temp directory "+tempDirectory.getAbsolutePath());
        tempDirectory.delete();
    }


    /**
     * Build a subpath from a path component array below Directory
     * 
     * @param baseDir
     * @param components
     * @return
     */
    public static
    File buildPath(File baseDir, String[] components) {
        File file = baseDir;
        for (int i = 0; i < components.length; i++) {
            file = new File(file, components[i]);
        }
        return file;
    }

    static FileManager systemFileManager = null;

    public static
    FileManager getSystemFileManager() {
        if (systemFileManager == null) {
            systemFileManager = new FileManager(new File(System.getProperty("java.io.tmpdir")));
        }
        return systemFileManager;
    }



    public static
    String guessMimeType( File file, String origFilename) throws IOException {
        // guessContentTypeFromStream needs a stream that supports mark/reset, which the
        // BufferedInputStream provides. Content sniffing is tried first, then the original name,
        // then the stored name, then ".fo". The result can still be null.
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        String mimeType;
        try {
            mimeType = URLConnection.guessContentTypeFromStream(is);
        } finally {
            is.close();
        }
        if (mimeType == null && origFilename != null)
            mimeType = URLConnection.guessContentTypeFromName(origFilename);
        if (mimeType == null)
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null && file.getName().endsWith(".fo"))
            mimeType = "application/xsl-fo";

        return mimeType;        
    }

    public static
    String mimeType2ext(String wantedFormat) throws UnsupportedFormatException {
        // Only these three types are mapped. Any other value, including null, throws
        // UnsupportedFormatException.
        if ("image/png".equals(wantedFormat)) {
            return "png";
        } else if ("image/jpeg".equals(wantedFormat)) {
                return "jpg";
        } else if ("application/pdf".equals(wantedFormat)) {
                return "pdf";
        } else {
            throw new UnsupportedFormatException(wantedFormat);
        }
    }

}
