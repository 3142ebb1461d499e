/*
 * Serves a file download for GET and POST. It builds a path from the root, path and file request
 * parameters. The path must stay inside both the requested root and the configured upload folder.
 * If it does, the request is forwarded to that resource with an attachment Content-Disposition
 * header. normalizePath resolves "." and ".." segments so the prefix checks compare real
 * locations. isProtectedPath blocks WEB-INF and META-INF targets unless the root is the upload
 * folder itself.
 */
package com.brarora.servlet;

import com.brarora.util.PropertiesReader;
import com.brarora.util.StringTool;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {
    
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        // Set the application/x-download MIME type to download other files
        response.setContentType("application/x-download");
        
        // Get root path
        String uploadRoot = PropertiesReader.getProperty("folder.upload");
        // An empty or missing root falls back to the configured upload folder.
        String root = StringTool.validString(request.getParameter("root"));
        if (root.equals(""))
            root = uploadRoot;

        // Get sub path
        String path = StringTool.validString(request.getParameter("path"));
        if (!path.equals(""))
            path = "/" + path;
        
        // Get file name by original physical name
        String file = StringTool.validString(request.getParameter("file"));
        
        // Get file name to display
        String show = StringTool.validString(request.getParameter("show"));
        
        // Example: root "/uploads", path "docs", file "a.pdf" gives "/uploads/docs/a.pdf".
        String downloadfile = root + path + "/" + file;
        String displayfile = (show.equals("") ? file : show);
        
        // Keep the requested file inside its root folder
        String base = normalizePath(root);
        String target = normalizePath(downloadfile);
        String upload = normalizePath(uploadRoot);
        // A "/" is appended before the prefix test so root "/uploads" does not match
        // "/uploads2/x". An empty file name leaves the target equal to the root without the slash,
        // so it is refused. Example: file "../WEB-INF/web.xml" normalizes to "/WEB-INF/web.xml",
        // fails the prefix test and gets 404.
        if (base == null || target == null || upload == null
                || !target.startsWith(base.endsWith("/") ? base : base + "/")
                || !target.startsWith(upload.endsWith("/") ? upload : upload + "/")
                || (isProtectedPath(target) && !base.equals(upload))) {
            
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The normalized form is forwarded, so the dispatcher never sees "." or ".." segments.
        downloadfile = target;
        
        // URLEncoder uses form encoding, so "my report.pdf" becomes "my+report.pdf".
        displayfile = URLEncoder.encode(displayfile, "UTF-8");
        
        response.addHeader("Content-Disposition", "attachment;filename=" + displayfile);
        
        ServletContext application = getServletConfig().getServletContext();
        
        try {
            
            // getRequestDispatcher expects a context-relative path starting with "/", which
            // normalizePath always produces.
            RequestDispatcher dispatcher = application.getRequestDispatcher(downloadfile);
            if (dispatcher != null) {
                
                dispatcher.forward(request, response);
            }
            
            else {
                
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            
            response.flushBuffer();
        }
        
        catch (Exception e) {
            
            e.printStackTrace();
            // sendError on a committed response throws IllegalStateException, so the 500 is sent
            // only while nothing has been written.
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
    }
    
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        processRequest(request, response);
    }
    
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        processRequest(request, response);
    }
    
    
    public String getServletInfo() {
        
        return "Short description";
    }
    
    
    /**
     * Backslashes count as separators, and empty and "." segments are dropped. Each ".." removes
     * the previous kept segment. Returns null when ".." would climb above the start. Example:
     * "a\b/./c/../d" gives "/a/b/d", "/../x" gives null, and "" gives "/". A non-null result
     * always begins with "/" and never ends with one unless it is "/".
     */
    private static String normalizePath(String p) {
        
        if (p == null)
            return null;
        String[] segments = p.replace('\\', '/').split("/");
        String[] kept = new String[segments.length];
        int count = 0;
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            if (s.equals("") || s.equals("."))
                continue;
            if (s.equals("..")) {
                if (count == 0)
                    return null;
                count--;
            } else {
                kept[count++] = s;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++)
            sb.append('/').append(kept[i]);
        return sb.length() == 0 ? "/" : sb.toString();
    }
    
    
    private static boolean isProtectedPath(String p) {
        
        // A fixed English locale keeps upper-casing independent of the server default; some
        // locales map "i" to a dotted capital.
        String upper = p.toUpperCase(Locale.ENGLISH);
        return upper.equals("/WEB-INF") || upper.startsWith("/WEB-INF/")
            || upper.equals("/META-INF") || upper.startsWith("/META-INF/");
    }
}
