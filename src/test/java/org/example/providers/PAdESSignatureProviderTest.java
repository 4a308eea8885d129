package org.example.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.example.TestSupport;
import org.example.models.BaseParameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PAdESSignatureProviderTest {

    static DSSPrivateKeyEntry key;

    @BeforeAll
    static void useStandInStore() throws Exception {
        TestSupport.useStandInStore();
        key = TestSupport.key("Stand-in Signer");
    }

    /**
     * Gives the rectangles of all annotations on one page, in the page's annotation order. Each
     * signature adds one.
     */
    static List<PDRectangle> boxesOnPage(byte[] document, int pageIndex) throws Exception {
        try (PDDocument pdf = PDDocument.load(document)) {
            return pdf.getPage(pageIndex).getAnnotations().stream().map(PDAnnotation::getRectangle).toList();
        }
    }

    @Test
    void visibleBoxGoesOneWidthLeftOfEachExistingSignatureOnLastPage() throws Exception {
        BaseParameters parameters = BaseParameters.getDefaultBaseParameters();
        PAdESSignatureProvider provider = new PAdESSignatureProvider(parameters);

        // The second call signs the output of the first, so the document ends up with two
        // signatures.
        byte[] once = provider.sign(TestSupport.pdf(2), key, new MSCAPISignatureToken());
        byte[] twice = provider.sign(once, key, new MSCAPISignatureToken());

        TestSupport.assertSignedBy(twice, "Stand-in Signer");
        // No boxes appear on page 0 of the two-page file; both go on the last page.
        assertEquals(List.of(), boxesOnPage(twice, 0));
        List<PDRectangle> boxes = boxesOnPage(twice, 1);
        assertEquals(2, boxes.size());
        PDRectangle first = boxes.get(0);
        PDRectangle second = boxes.get(1);
        float width = parameters.getSignatureWidth();
        // The first box sits against the right margin: x = page width − right offset − width. For
        // example, if the width were 150 and the offset 20, 595.28 − 20 − 150 gives 425.28, and
        // the next box would start at 275.28.
        assertEquals(PDRectangle.A4.getWidth() - parameters.getSignatureOffsetRight() - width, first.getLowerLeftX(), 0.01);
        assertEquals(first.getLowerLeftX() - width, second.getLowerLeftX(), 0.01);
        // Only the second box has its bottom and height compared with the parameters.
        assertEquals(parameters.getSignatureOffsetBottom(), second.getLowerLeftY(), 0.01);
        assertEquals(parameters.getSignatureHeight(), second.getHeight(), 0.01);
        assertTrue(provider.getVisibleSignatureText(key).startsWith("Signed by: Stand-in Signer\n"));
    }

    @Test
    void invisibleSignatureHasNoBox() throws Exception {
        BaseParameters parameters = BaseParameters.getDefaultBaseParameters();
        // Visibility is the only setting changed from the defaults.
        parameters.setVisible(false);

        byte[] signed = new PAdESSignatureProvider(parameters).sign(TestSupport.pdf(1), key, new MSCAPISignatureToken());

        TestSupport.assertSignedBy(signed, "Stand-in Signer");
        // An invisible signature still adds an annotation, but with zero width. get(0) would throw
        // if there were none.
        assertEquals(0, boxesOnPage(signed, 0).get(0).getWidth(), 0.01);
    }
}
