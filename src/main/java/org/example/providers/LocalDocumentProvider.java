/*
 * Lets the user pick a PDF through a Swing open dialog and returns its bytes. Later, save()
 * overwrites that same file with the bytes it is given. fetch() must succeed before save(),
 * because only fetch() sets the file that save() writes to.
 */
package org.example.providers;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.example.config.CustomException;
import org.example.models.BaseParameters;

public class LocalDocumentProvider implements IDocumentProvider {

    private File document;

    public LocalDocumentProvider(BaseParameters parameters) {

        // The settings name no document: the user picks it in fetch()
    }

    @Override
    public byte[] fetch() throws Exception {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select a PDF document to sign");
        fileChooser.setFileFilter(new FileNameExtensionFilter("PDF documents", "pdf"));

        // Cancelling the dialog or a dialog error both end in a CustomException, and the document
        // field is left unchanged.
        if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            throw new CustomException("No document selected.");
        }

        document = fileChooser.getSelectedFile();
        return Files.readAllBytes(document.toPath());
    }

    @Override
    public void save(byte[] file) throws Exception {

        Files.write(document.toPath(), file);
    }
}
