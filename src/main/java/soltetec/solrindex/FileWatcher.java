package soltetec.solrindex;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each directory's last-modified times through loadStat and saveStat, and reports
 * differences to the abstract callbacks.
 */
public abstract class FileWatcher {

    private FileFilter dff;
    
    public FileWatcher() {
        this(new XmlFileFilter());
    }
    
    public FileWatcher(FileFilter filter) {
        this.dff = filter;
    }
    
    /**
     * Every directory under path is handed to checkDir. Files that sit directly in path are not
     * tracked themselves.
     */
    public void check(String path) {
        File d = new File(path);
        for (String f : d.list()) {
            if (new File(d, f).isDirectory()) {
                checkDir(path + "/" + f);
            }

        }

    }

    private void checkDir(String path) {

        boolean changeDetected = false;
        HashSet<String> checkedFiles = new HashSet<String>();

        System.out.println(path);
        File[] filesArray = new File(path).listFiles(dff);
        // A null result means no stored state, so every file is reported as new.
        HashMap<String, Long> currentDir = (HashMap) loadStat(path);
        if (currentDir == null) {
            currentDir = new HashMap<String, Long>();
        }

        for (int i = 0; i < filesArray.length; i++) {
            // An unreadable file still counts as present, so it is not reported deleted.
            checkedFiles.add(filesArray[i].getName());
            if (!filesArray[i].canRead()) {
                continue;
            }

            Long current = currentDir.get(filesArray[i].getName());

            String fName = filesArray[i].getName();
            long fileModDate = filesArray[i].lastModified();

            // Only directories the filter accepts are recursed into. Recording their names keeps
            // them from being reported deleted, but they always force a save.
            if (filesArray[i].isDirectory()) { // if is a directory, process the directory
                checkDir(filesArray[i].getPath());
                changeDetected = true;
            } else { // if is a file
                if (current == null) { // is a new file
                    currentDir.put(fName, fileModDate);
                    onFileNew(path + "/" + fName);
                    changeDetected = true;
                } else if (current.longValue() != fileModDate) { // if is a update file
                    currentDir.put(fName, fileModDate);
                    onFileChange(path + "/" + fName);
                    changeDetected = true;
                }
            }
        }
        // The key set comes from a copy, so removeAll and the removals below never alter the set
        // being iterated.
        Set<String> ref = ((HashMap<String, Long>) currentDir.clone()).keySet();
        ref.removeAll(checkedFiles); // what remains are known files that no longer exist
        for (Iterator<String> it = ref.iterator(); it.hasNext();) {
            String f = it.next();
            currentDir.remove(f);
            onFileDelete(path + "/" + f);
            changeDetected = true;
        }

        if (changeDetected) {
            saveStat(path, currentDir);
        }

    }

    protected abstract void onFileDelete(String path);

    protected abstract void onFileChange(String path);

    protected abstract void onFileNew(String path);

    protected abstract Map<String, Long> loadStat(String path);

    protected abstract void saveStat(String path, Map<String, Long> stat);
}
