package garlatix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import jaxe.elements.JESymbole2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conversion de symboles en image bitmap avec la police STIX.
 */
class Symbole {
    /**
     * Draws texteSymbole in black on a transparent gray image, sized so the height of the x axis
     * (half an "x" above the baseline) sits at the vertical centre.
     */
    public static BufferedImage creerImage(String texteSymbole) {
        Font stix = JESymbole2.getSTIXFont();
        
        // This 10x10 image only supplies a graphics context with the font and antialiasing used
        // for measurement.
        BufferedImage imgcalc = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gcalc = imgcalc.createGraphics();
        gcalc.setFont(stix);
        gcalc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // Utilise le contexte graphique pour calculer les dimensions du texte à afficher.
        FontMetrics fm = gcalc.getFontMetrics(stix);
        Rectangle2D r = fm.getStringBounds(texteSymbole, gcalc);
        
        // Utilise ces dimensions pour allouer l'espace mémoire pour contenir l'image.
        int l = (int)Math.ceil(r.getWidth());
        int axs2 = getAscentHeight(gcalc, "x") / 2; // -axe des x
        int asym = getAscentHeight(gcalc, texteSymbole); // +hauteur texte
        int dsym = getDescentHeight(gcalc, texteSymbole); // -profondeur texte
        // The image is twice the larger half around the axis. With asym 20, dsym 5 and axs2 4:
        // max(16, 9)*2 = 32, baseline at 16+4 = 20, axis at row 16, the centre.
        int h = Math.max(asym-axs2, dsym+axs2)*2; // taille de l'image
        ColorSpace grayColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        // Gray plus alpha, one byte each; premultiplied alpha, translucent.
        ColorModel cm = new ComponentColorModel(grayColorSpace, true, true, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        WritableRaster raster = cm.createCompatibleWritableRaster(l, h);
        BufferedImage img2 = new BufferedImage(cm, raster, false, null);

        // Obtient une représentation graphique de l'image obtenue.
        Graphics2D g2 = img2.createGraphics();
        
        // Écrit le caractère, indiqué dans texteSymbole, dans l'image.
        g2.setColor(Color.black);
        g2.setFont(stix);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Baseline at h/2+axs2 puts the x axis, axs2 above the baseline, at h/2.
        g2.drawString(texteSymbole, 0, h/2+axs2); // ligne de base placée pour centrer l'axe des x verticalement
            
        // Libère les ressources associées au dessin.
        g2.dispose();
        
        // L'image est prête à être utilisée.
        return img2;
    }
    
    /**
     * Keeps only the part of the visual bounds above the baseline (negative y). Bounds from -12 to
     * 3 give 12.
     */
    private static int getAscentHeight(Graphics2D g2d, String s) {
        GlyphVector gv = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), s.toCharArray());
        Rectangle2D r = gv.getVisualBounds();
        double miny = r.getMinY();
        if (miny > 0) {
            miny = 0;
        }
        double maxy = r.getMaxY();
        if (maxy > 0) {
            maxy = 0;
        }
        return (int)Math.round(maxy-miny); // hauteur au-dessus de la ligne de base
    }
    
    /**
     * Keeps only the part below the baseline (positive y). Bounds from -12 to 3 give 3.
     */
    private static int getDescentHeight(Graphics2D g2d, String s) {
        GlyphVector gv = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), s.toCharArray());
        Rectangle2D r = gv.getVisualBounds();
        double miny = r.getMinY();
        if (miny < 0) {
            miny = 0;
        }
        double maxy = r.getMaxY();
        if (maxy < 0) {
            maxy = 0;
        }
        return (int)Math.round(maxy-miny); // profondeur sous la ligne de base
    }
    
    /**
     * Enregistrement d'une image au format PNG, avec un bloc bKGD
     * indiquant un fond blanc.
     * @param img Image à enregistrer.
     * @param sortie Destination de l'image (fichier ou flux).
     * @throws IOException
     */
    public static void enregistrerImage(BufferedImage img, Object sortie) throws IOException {
        // next() throws NoSuchElementException if no PNG writer is registered.
        ImageWriter premierPourPNG = ImageIO.getImageWritersByFormatName("PNG").next();
        
        // Ajout des métadonnées dans l'arbre des métadonnées
        ImageTypeSpecifier imageType=new ImageTypeSpecifier(img);
        IIOMetadata metadata=premierPourPNG.getDefaultImageMetadata(imageType, null);

        Element racine=(Element)metadata.getAsTree("javax_imageio_png_1.0");
        NodeList nl=racine.getElementsByTagName("bKGD");
        
        // An existing bKGD is left as is.
        if (nl.getLength()==0) {
            // Après IHDR et PLTE
            Node suivant=racine.getFirstChild();
            String name=suivant.getNodeName();
            // bKGD is placed after IHDR and after PLTE if there is one, following the PNG chunk
            // order.
            if ("IHDR".equals(name) || "PLTE".equals(name)) {
                suivant=suivant.getNextSibling();
            }
            if (suivant!=null && "PLTE".equals(suivant.getNodeName())) {
                suivant=suivant.getNextSibling();
            }

            Element bKGD = new IIOMetadataNode("bKGD");
            if (suivant==null) {
                racine.appendChild(bKGD);
            } else {
                racine.insertBefore(bKGD, suivant);
            }
            Element bKGD_Grayscale = new IIOMetadataNode("bKGD_Grayscale");
            bKGD.appendChild(bKGD_Grayscale);
            // 255 is white in an 8-bit gray image.
            bKGD_Grayscale.setAttribute("gray", "255");                  
            try {
                // If the merge fails, only a message is printed and the image is still written
                // with the metadata as it is.
                metadata.mergeTree("javax_imageio_png_1.0", racine);
            } catch (IIOInvalidTreeException ex) {
                System.err.println("enregistrerImage(BufferedImage, Object): "+ex.getClass()+": "+ex.getMessage());
            }
        }

        // The image stream is closed and the writer disposed once written; a stream given as
        // sortie stays open.
        ImageOutputStream ios = ImageIO.createImageOutputStream(sortie);
        try {
            premierPourPNG.setOutput(ios);
            premierPourPNG.write(new IIOImage(img, null, metadata));
        } finally {
            ios.close();
            premierPourPNG.dispose();
        }
    }
}
