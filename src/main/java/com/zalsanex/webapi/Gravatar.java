package com.zalsanex.webapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.velravel.util.Misc;

/**
 * Gravatar utility class.<br/>
 * Retrieves gravatar images with an email
 */
public class Gravatar {

    static Logger logger = Logger.getLogger(Gravatar.class);
    
    /**
     * get a gravatar file.<br/>
     * 
     * @param email
     * @return a file containing the gravatar png image or null if it failed to get the image
     */
    public static File getGravatar(String email) {
        // Any failure, including a download that yields no bytes, gives null instead of an
        // exception.
        try {
            File gravatarFile = File.createTempFile("gravatar-", ".png");
            getGravatar(email, gravatarFile);
            if (gravatarFile.length() <= 0)
                return null;
            else
                return gravatarFile;
        } catch (Exception e) {
            return null;
        }
    }

    
    /**
     * get gravatar if an URL can be formed
     * 
     * 
     * @param email
     *            email from which we want to obtain a gravatar image
     * @param gravatarFile
     *            file where to put the content to
     * @throws IOException
     */
    public static void getGravatar(String email, File gravatarFile) throws IOException {
        // The email is hashed exactly as passed in, so the lookup uses the string as given.
        String md5 = Misc.md5(email);

        URL gravatarURL = new URL("http://www.gravatar.com/avatar/" + md5 + ".png");
        InputStream is = gravatarURL.openStream();
        // Overwrites whatever the target file held before.
        FileUtils.copyInputStreamToFile(is, gravatarFile); // closes both streams
    }
}
