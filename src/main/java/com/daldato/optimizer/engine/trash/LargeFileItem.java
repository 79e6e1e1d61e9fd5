package com.daldato.optimizer.engine.trash;

import java.io.Serializable;
import java.util.List;

import garvorio.LargeFileScanner;

public class LargeFileItem extends TrashItem implements Serializable {
    
    /**
     * The type of trash files defined in {@link TrashFileType}.
     */
    public TrashFileType largeFileType;

    /**
     * The name of the file.
     */
    public String largeDirName;

    /**
     * The description of the folder containing large file item.
     */
    public String largeDirDesc;

    /**
     * Whether it is a folder  
     */
    public boolean isFolder = false;

    public LargeFileItem() {
        trashType = TrashType.LARGE_FILE; 
    }
    
    /**
     * Runs a new LargeFileScanner over filePath on every call. Results are not kept, so repeated
     * calls rescan the folder.
     */
    public List<LargeFileItem> getLargeDirSubFileList() {
        return new LargeFileScanner().scanLargeFiles(filePath);
    }
}
