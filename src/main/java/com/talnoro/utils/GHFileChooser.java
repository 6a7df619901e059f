/*
 * JFileChooser set to a single extension filter; when a save dialog is approved, it appends the
 * extension to a typed name that lacks it.
 */
package com.talnoro.utils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for one file type. It starts in a directory, offers a filter for the extension,
 * and in a save dialog adds the extension to a name typed without it.
 */
public class GHFileChooser extends JFileChooser
{
    private final String m_ext;

    /**
     * @param ext the extension without its dot, e.g. "gvr"
     */
    public GHFileChooser(File dir, String ext, String description)
    {
        super(dir);
        m_ext = ext;
        setFileFilter(new FileNameExtensionFilter(description, ext));
    }

    @Override
    public void approveSelection()
    {
        File f = getSelectedFile();
        // The check ignores case, so "Plot.GVR" is kept as it is while "plot" becomes "plot.gvr";
        // open dialogs are never changed.
        if (getDialogType() == SAVE_DIALOG && f != null && !f.getName().toLowerCase().endsWith("." + m_ext.toLowerCase()))
        {
            setSelectedFile(new File(f.getPath() + "." + m_ext));
        }
        super.approveSelection();
    }
}
