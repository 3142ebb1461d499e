package com.brarora.io;

import java.io.File;

public class FileTool {

    // Deletes a file, or a folder with all it holds
    public static void deleteDirectory(File file) {

        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i ++)
                deleteDirectory(files[i]);
        }
        file.delete();
    }
}
