/*
 * Periodically deletes the entries of a web-app directory that have gone unmodified for at least
 * two hours. init reads the pass interval in seconds and the directory, which is relative to the
 * context root and defaults to "exports". It then starts a low-priority thread running run, which
 * loops forever and sleeps between passes. destroy interrupts that thread, and run returns when
 * that thread is sleeping or next goes to sleep.
 */
package com.brarora.servlet;

import com.brarora.io.FileTool;
import com.brarora.util.StringTool;

import java.io.File;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class DeleteFilesServlet extends HttpServlet implements Runnable {

    Thread work;

    private static long ONE_SECOND = 1000L;
    private static int DEFAULT_SLEEPTIME = 86400;		// 24 hours
    private static int SAFE_TIME = 7200;				// 2 hours

    int seconds = 0;
    String dir = "";

    public void init() throws ServletException {

        seconds = StringTool.validInt(this.getInitParameter("sleep"), DEFAULT_SLEEPTIME);
        dir = StringTool.validString(this.getInitParameter("directory"), "exports");

        work = new Thread(this);
        work.setPriority(Thread.MIN_PRIORITY);
        work.start();
        System.out.println(new Date() + " DeleteFilesServlet started!");
    }

    public void run() {

        // int times long gives a long, so large intervals cannot overflow; the default 86400 s
        // gives 86,400,000 ms.
        long sleeptime = seconds * ONE_SECOND;
        File directory = new File(getServletContext().getRealPath(dir));
        File[] dirs;

        while (true) {

            // The directory is listed again on every pass so new entries are seen; a null result,
            // such as for a missing directory, skips the pass.
            dirs = directory.listFiles();

            if (dirs != null && dirs.length > 0) {

                System.out.println(new Date() + " starts deleting files.");

                for (int i = 0; i < dirs.length; i ++) {

                    long systime = System.currentTimeMillis();
                    long filetime = dirs[i].lastModified();

                    // Age is compared in milliseconds against 7,200,000; an entry modified 1h59m
                    // ago is kept and checked again on a later pass.
                    if (systime - filetime >= SAFE_TIME * ONE_SECOND) {

                        FileTool.deleteDirectory(dirs[i]);
                        System.out.println(new Date() + " " + dirs[i].getAbsolutePath() + " has been deleted!");
                    }
                }

                System.out.println(new Date() + " files deletion completed.");
            }

            try {
                System.out.println(new Date() + " DeleteFilesServlet is idle.");
                // sleep is static and pauses the calling thread, which is the work thread here.
                work.sleep(sleeptime);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void destroy() {

        System.out.println(new Date() + " DeleteFilesServlet destroyed.");
        work.interrupt();
    }
}
