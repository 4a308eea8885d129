/*
 * Puts an icon in the system tray with a popup menu whose two items run caller-supplied actions,
 * and removes it again in dispose. init does nothing where no tray is supported and swallows any
 * failure while building or adding the icon. The image is drawn at runtime rather than loaded from
 * a file.
 */
package org.example.runtime;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

public final class TraySupport {
    /**
     * Shared by init and dispose; null before init creates it and after dispose.
     */
    private static TrayIcon icon;

    private TraySupport() {}

    public static void init(Runnable onExit, Runnable onClearSecrets) {
        if (!SystemTray.isSupported()) return;
        try {
            SystemTray tray = SystemTray.getSystemTray();
            PopupMenu menu = new PopupMenu();
            MenuItem clear = new MenuItem("Clear session credentials");
            clear.addActionListener(e -> onClearSecrets.run());
            menu.add(clear);
            MenuItem exit = new MenuItem("Exit");
            exit.addActionListener(e -> onExit.run());
            menu.add(exit);

            Image image = makeDotImage();
            icon = new TrayIcon(image, "DocSignApp (running)", menu);
            // Scales the 16x16 image to whatever icon size the tray uses.
            icon.setImageAutoSize(true);
            tray.add(icon);
        } catch (Exception ignored) {}
    }

    private static Image makeDotImage() {
        BufferedImage img = new BufferedImage(16,16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Alpha 0 keeps the area around the dot transparent.
        g.setColor(new Color(0,0,0,0));
        g.fillRect(0,0,16,16);
        g.setColor(Color.DARK_GRAY);
        // Centered dot: 5 pixels of margin plus 6 of dot plus 5 of margin gives 16.
        g.fillOval(5,5,6,6);
        g.dispose();
        return img;
    }

    public static void dispose() {
        // The null check lets dispose be called before init, or twice, without error.
        if (icon != null) {
            SystemTray.getSystemTray().remove(icon);
            icon = null;
        }
    }
}
