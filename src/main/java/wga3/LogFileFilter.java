/*
 * Filters a Swing file chooser so it shows every directory, allowing navigation, plus files whose
 * path ends in .log or .txt, matched regardless of case.
 */
package wga3;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Log-File-Filter (txt, log)
 */
public class LogFileFilter extends FileFilter
{

    public boolean accept(File f)
    {
        if (f.isDirectory())
            return(true);

        // Lowercasing the whole path lets names such as "RUN.LOG" or "Data.Txt" match the
        // lowercase suffixes below.
        String s=f.getPath().toLowerCase();
        if (s.endsWith(".log")) return(true);
        if (s.endsWith(".txt")) return(true);
        
        return(false);
        
    }

    public String getDescription()
    {
        return("Log Files (*.log,*.txt)");
    }

}
