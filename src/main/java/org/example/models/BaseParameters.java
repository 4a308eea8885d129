/*
 * Settings shared by every request: the provider name, the visible and selectCert flags,
 * certThumb, and the signature's width, height, offsets and margin. Jackson fills an instance from
 * the request JSON through the setters. Two methods read ConfigurationManager's app settings: one
 * builds a whole instance from configuration, the other overwrites only the geometry on an
 * existing one.
 */
package org.example.models;

import java.util.Properties;

import org.example.config.ConfigurationManager;

public class BaseParameters {

    /**
     * Filled from the JSON Provider key, but Main reads that key from the parsed tree to choose
     * the provider, so this copy does not drive the choice.
     */
    private String provider;
    private boolean visible;
    private boolean selectCert;
    private String certThumb;
    /**
     * These five ints start at 0; in Main every instance has them set from configuration before it
     * reaches a provider.
     */
    private int signatureWidth;
    private int signatureHeight;
    private int signatureOffsetRight;
    private int signatureOffsetBottom;
    private int signatureMargin;

    public String getProvider() { return this.provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public boolean isVisible() { return this.visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isSelectCert() { return this.selectCert; }
    public void setSelectCert(boolean selectCert) { this.selectCert = selectCert; }

    public String getCertThumb() { return this.certThumb; }
    public void setCertThumb(String certThumb) { this.certThumb = certThumb; }

    public int getSignatureWidth() { return this.signatureWidth; }
    public void setSignatureWidth(int signatureWidth) { this.signatureWidth = signatureWidth; }

    public int getSignatureHeight() { return this.signatureHeight; }
    public void setSignatureHeight(int signatureHeight) { this.signatureHeight = signatureHeight; }

    public int getSignatureOffsetRight() { return this.signatureOffsetRight; }
    public void setSignatureOffsetRight(int signatureOffsetRight) { this.signatureOffsetRight = signatureOffsetRight; }

    public int getSignatureOffsetBottom() { return this.signatureOffsetBottom; }
    public void setSignatureOffsetBottom(int signatureOffsetBottom) { this.signatureOffsetBottom = signatureOffsetBottom; }

    public int getSignatureMargin() { return this.signatureMargin; }
    public void setSignatureMargin(int signatureMargin) { this.signatureMargin = signatureMargin; }

    /**
     * Builds an instance from app settings alone. A missing boolean key gives false, because
     * Boolean.parseBoolean(null) is false. A missing or non-numeric integer key makes
     * Integer.parseInt throw NumberFormatException. For example, Signature.Width=120 gives a
     * signatureWidth of 120.
     */
    public static BaseParameters getDefaultBaseParameters() {
        Properties config = ConfigurationManager.getAppSettings();
        BaseParameters p = new BaseParameters();
        p.provider = config.getProperty("Provider");
        p.visible = Boolean.parseBoolean(config.getProperty("Visible"));
        p.selectCert = Boolean.parseBoolean(config.getProperty("SelectCert"));
        p.certThumb = config.getProperty("CertThumb");
        p.signatureWidth = Integer.parseInt(config.getProperty("Signature.Width"));
        p.signatureHeight = Integer.parseInt(config.getProperty("Signature.Height"));
        p.signatureOffsetRight = Integer.parseInt(config.getProperty("Signature.OffsetRight"));
        p.signatureOffsetBottom = Integer.parseInt(config.getProperty("Signature.OffsetBottom"));
        p.signatureMargin = Integer.parseInt(config.getProperty("Signature.Margin"));
        return p;
    }

    /**
     * Keeps the provider, flags and thumbprint as deserialized and replaces only the five geometry
     * ints with configured values, so a request cannot set its own geometry. A missing key throws
     * NumberFormatException, as above.
     */
    public void extendDefaultParameters() {
        Properties config = ConfigurationManager.getAppSettings();
        this.signatureWidth = Integer.parseInt(config.getProperty("Signature.Width"));
        this.signatureHeight = Integer.parseInt(config.getProperty("Signature.Height"));
        this.signatureOffsetRight = Integer.parseInt(config.getProperty("Signature.OffsetRight"));
        this.signatureOffsetBottom = Integer.parseInt(config.getProperty("Signature.OffsetBottom"));
        this.signatureMargin = Integer.parseInt(config.getProperty("Signature.Margin"));
    }
}
