package com.huawei.deviceCloud.microKernel.core.model;

/**
 * Both paths are kept as given. loadPlugin passes a jar path and a base directory that ends in a
 * slash.
 */
public final class PluginPath {
    /**
     * The full path of jar format file.
     */
    private String jarPath;
    
    /**
     * Path of the base directory that contains decompressed jar files.
     */
    private String baseDir;
    
    public PluginPath(String jarPath, String baseDir) {
        this.jarPath = jarPath;
        this.baseDir = baseDir;
    }
    
    public final String getJarPath() {
        return jarPath;
    }
    
    public final String getBaseDir() {
        return baseDir;
    }

}
