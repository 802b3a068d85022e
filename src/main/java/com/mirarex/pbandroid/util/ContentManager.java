/*
 * Keeps one eagerly created, process-wide instance that stores the project files directory set at
 * runtime and derives its Books subfolder from it.
 */
package com.mirarex.pbandroid.util;

import java.io.File;

/**全局变量都放在这里*/
public class ContentManager {
    private static ContentManager instance = new ContentManager();

    /**项目文件夹路径*/
    private String filesDir = null;

    private ContentManager(){}

    public String getFilesDir() {
        return filesDir;
    }

    public void setFilesDir(String filesDir) {
        this.filesDir = filesDir;
    }

    public synchronized static ContentManager getInstance()
    {
        return instance;
    }

    public String getProjectFileDir(){
        // If setFilesDir was never called, filesDir is null and File treats the child alone,
        // giving the path /Books.
        return new File(filesDir,"/Books").toString();
    }
}
