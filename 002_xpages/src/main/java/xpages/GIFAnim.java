/*
 * Reads an animated GIF through decodeur and writes a resized copy with an animated GIF encoder.
 * open must run first: it fills decodeur and keeps frame 0 in img1, whose size getWidth and
 * getHeight report. rescale composites each decoded frame onto a running canvas, resamples it with
 * getMyScaledBufferedImage into one palette (the global table, or the frame's own), and for
 * animations passes it to optimiser, which crops it to the area changed since the previous scaled
 * frame. icmTrans supplies a transparent entry when a palette lacks one, since optimiser marks
 * unchanged pixels transparent.
 */
package xpages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import xpages.fmsware.AnimatedGifEncoder;
import xpages.gif.GifDecoder;

public class GIFAnim implements ImAnim
{
    static final boolean optimisation = true;
	
	/**
	 * First decoded frame; stays null until open finds at least one frame, and while null getWidth
	 * and getHeight return -1.
	 */
	Image img1 = null;

  	/**
  	 * Created by open and read by getImageCount, getImage and rescale.
  	 */
  	GifDecoder decodeur;

  	private CartePalette carteCouleurs;
    
    /**
     * Command-line entry taking the source GIF, the destination file, the target width and the
     * target height, in that order; a missing source or a non-numeric size prints a message and
     * returns without writing anything.
     */
    public static void main(String []args)
    {
    	if (args.length!=4) {
    		System.err.println("il faut 4 arguments");
    		return;
    	}
        File ficSrc = new File(args[0]);
        if (!ficSrc.exists()) {
			System.err.println("le fichier n'existe pas");
			return;
        }
        File ficDst  = new File(args[1]);
        int laLargeur;
        int laHauteur;
        try{
        	laLargeur = Integer.parseInt(args[2]);
        	laHauteur = Integer.parseInt(args[3]);
        }
        catch(Exception exc) {
        	exc.printStackTrace();
        	return;
        }
        GIFAnim ga = new GIFAnim();
        try {
        	ga.open(ficSrc);
        	ga.rescale(ficDst, laLargeur, laHauteur);
        }
        catch(IOException exc) {
        	System.err.println("IOException : "+exc.getMessage());
        }
    }

  	/**
  	 * Later methods take frames, palettes and timing from decodeur, not from the file.
  	 */
  	public void open(File ficEntree) throws IOException
  	{
    	decodeur = new GifDecoder();
    	decodeur.setIndexation(true);

    	// 0 : ok, 1 : erreur de format, 2 : erreur d'ouverture
    	int status = decodeur.read(ficEntree.getPath());
    	// A non-zero status is only reported; the method carries on, and img1 is still taken from
    	// frame 0 whenever the decoder reports any frames.
    	if (status != 0)
    	{
    		if (status == 1) {
    			System.err.println("GifDecoder: format error");
    		}
    		else if (status == 2) {
    			System.err.println("GifDecoder: open error");
    		}
    	}
    	if (decodeur.getFrameCount()>0) {
    		img1 = decodeur.getFrame(0);
    	}
    	carteCouleurs = null;
  	}


   	public int getWidth() {
   	    if (img1 == null) {
   	        return -1;
   	    }
   		return img1.getWidth(null);
    }

    public int getHeight() {
   	    if (img1 == null) {
   	        return -1;
   	    }
   		return img1.getHeight(null);
    }

    public int getImageCount() {
    	// Requires open() first, since decodeur is null before it.
    	return decodeur.getFrameCount();
    }

    public Image getImage(int indImage)
    {
		// Negative indices pass this check; the loop then draws nothing and a black canvas of the
		// first frame's size is returned.
		if (indImage>=getImageCount()) {
			return null;
		}
		BufferedImage lImage = new BufferedImage(getWidth(),
				getHeight(),BufferedImage.TYPE_INT_RGB);
		Graphics2D vInter = lImage.createGraphics();
		// Draws frames 0 to indImage over a black canvas with no alpha, so index 0 yields the
		// first frame. Stops at the first null frame.
		for (int i=0; i<=indImage; i++) {
		    BufferedImage im=decodeur.getFrame(i);
		    if (im==null) {
		        break;
		    }
		    vInter.drawImage(im,0,0,null);
		}
		vInter.dispose();
		return lImage;
    }


    public boolean rescaleImplemented() {
      return true;
    }

   	/**
   	 * Needs open first. Writes the frames in decoder order, copying each frame's delay and the
   	 * loop count, and prints one dot per frame for animations.
   	 */
   	public void rescale(File fichierSortie, int largeurSortie,
                      int hauteurSortie) throws IOException
   	{
      AnimatedGifEncoder cod = new AnimatedGifEncoder();
      
      cod.start(fichierSortie.getPath());
      // Only a non-negative loop count is passed on; otherwise the encoder's own setting is left
      // untouched.
      int laRepetition = decodeur.getLoopCount();
      if (laRepetition >= 0) {
    	  cod.setRepeat(laRepetition);
      }

      int imWidth = getWidth();
      int imHeight = getHeight();

      // transpColor is the decoder's background colour; it is what fills the canvas whenever the
      // background has to be restored.
      int transpColor = decodeur.getBgColor();
      int GCT_source[] = decodeur.getGct();
      int GCT_indTransp;
      // Transparency is read from frame 0 only and applied to the whole global palette.
      if (decodeur.getTransparency(0) ) {
    	  GCT_indTransp = decodeur.getTransIndex();

      } else {
    	  GCT_indTransp=-1;
      }
      int GCT_indColFond = decodeur.getBgIndex();
      IndexColorModel laCarteCouleur = null;
      // A shared palette is built only for animations with a global table; single frames, and
      // files without one, use each frame's own colour model below.
      if (GCT_source!=null && decodeur.getFrameCount()>1)
      {
    	  // When the transparent index is also the background index, the first entry from
    	  // indTransp+2 on that equals its predecessor is overwritten with the background colour;
    	  // with index 3 transparent and entries 6 and 7 equal, entry 7 is replaced.
    	  if (GCT_indTransp != -1
    			  && GCT_indTransp == GCT_indColFond )
    	  {
    		  for(int i=GCT_indTransp+2; i<GCT_source.length; i++) {
    			  if (GCT_source[i] == GCT_source[i-1]) {
    				  GCT_source[i] = transpColor;
    				  break;
    			  }
    		  }
    	  }
    	  // Splits each packed 0xRRGGBB entry into the separate red, green and blue byte arrays
    	  // that IndexColorModel expects.
    	  byte[] GCT_r = new byte[GCT_source.length];
    	  byte[] GCT_v = new byte[GCT_source.length];
    	  byte[] GCT_b = new byte[GCT_source.length];
    	  for(int i=0; i<GCT_source.length; i++) {
    		  GCT_r[i] = (byte)((GCT_source[i]>>16) & 0x000000FF);
    		  GCT_v[i] = (byte)((GCT_source[i]>>8) & 0x000000FF);
    		  GCT_b[i] = (byte)(GCT_source[i] & 0x000000FF);
    	  }
    	  // With a transparent index the palette keeps its size; otherwise icmTrans adds or
    	  // repurposes an entry so that optimiser has a transparent colour to write.
    	  if (GCT_indTransp !=  -1) {
    		  laCarteCouleur = new IndexColorModel(8, GCT_source.length,
    				  GCT_r, GCT_v, GCT_b, GCT_indTransp);
    	  }
    	  else {
    		  
    		  laCarteCouleur = icmTrans(new IndexColorModel(8, GCT_source.length,
    				  GCT_r, GCT_v, GCT_b));

    	  }
          // Packed as r, v, b triples, so 256 entries give 768 bytes. Taken from laCarteCouleur,
          // the palette the frames are indexed in, which icmTrans may have shifted by one.
          byte[] GCT_dst = new byte[3*laCarteCouleur.getMapSize()];
          for(int i=0; i<laCarteCouleur.getMapSize(); i++) {
        	  GCT_dst[i*3    ] = (byte)laCarteCouleur.getRed(i);
        	  GCT_dst[i*3 + 1] = (byte)laCarteCouleur.getGreen(i);
        	  GCT_dst[i*3 + 2] = (byte)laCarteCouleur.getBlue(i);
          }
          // The table passed to the encoder is built from laCarteCouleur, the same model every
          // frame is indexed against below, so the two agree.
          cod.setGct(GCT_dst);
      }


      BufferedImage imSource = null;
      Graphics2D vInter = null;
      // For animations frames are drawn onto one persistent RGB canvas, so a frame covering only
      // part of the image still shows earlier content; a single frame is used as decoded.
      if (decodeur.getFrameCount()>1) {
    	  imSource = new BufferedImage(imWidth,imHeight,BufferedImage.TYPE_INT_RGB);
    	  vInter = imSource.createGraphics();
      }
      
      // Previous scaled frame, the reference optimiser compares against; null makes the first
      // frame be emitted whole.
      BufferedImage imPrecedente = null;

	    for (int i=0; i<decodeur.getFrameCount(); i++)
	    {
	    	if (decodeur.getFrameCount()>1) {
	    		System.out.print(".");
	    	}
           // The decoded frame's own width and height, not the canvas size, are what the scaler
           // receives as the source size.
           BufferedImage imDepuisCodeur = decodeur.getFrame(i);
           // disposal 2 : l'image precedente est remplacee par la couleur de fond
           boolean appliquerFond = (decodeur.getFrameCount()>1 && i==0 && GCT_indTransp!=-1)
        		   || (i>0 && decodeur.getDispose(i-1)==2);
           
		    if (vInter!=null)
		    {
		       // The fill also runs before frame 0 of a transparent animation, so see-through
		       // pixels start as the background colour instead of the canvas's initial black.
		       if (appliquerFond)
		    	{
					vInter.setColor( new Color(transpColor));
					vInter.fillRect(0,0,imWidth,imHeight);						  
				}
				vInter.drawImage(imDepuisCodeur,0,0,null);
		    }
			else {
				imSource = imDepuisCodeur;
			}
			
			BufferedImage lImageTransformee = null;

        	IndexColorModel lePalette;
        	if (laCarteCouleur!=null) {
        		lePalette = laCarteCouleur;
        	}
        	else
        	{
        		// Without a shared palette the frame's colour model is cast to IndexColorModel, so
        		// the decoded frame must be indexed; animations get a transparent entry through
        		// icmTrans when it has none.
        		lePalette = (IndexColorModel)imDepuisCodeur.getColorModel();
            	if (lePalette.getTransparentPixel()==-1 && decodeur.getFrameCount()>1) {
            		lePalette = icmTrans(lePalette);
            	}
        	}
        	
    		// Scales the composited canvas, not the bare frame, and maps each pixel onto
    		// lePalette.
    		lImageTransformee = getMyScaledBufferedImage(
    				imSource, imDepuisCodeur.getWidth(null), imDepuisCodeur.getHeight(null),
    				largeurSortie,hauteurSortie, lePalette);

			cod.setDelay(decodeur.getDelay(i));
			if (decodeur.getFrameCount()>1) {
				int[] rectangle = new int[4];
				// rectangle receives the x, y, width and height of the changed area that
				// imOptimisee covers.
				BufferedImage imOptimisee = optimiser(lImageTransformee, imPrecedente,
						transpColor, lePalette, appliquerFond, rectangle);
				// The full scaled frame, not the crop, becomes the reference for the next
				// comparison.
				imPrecedente = lImageTransformee;
				// Transparency is set again for every frame from the palette in use.
				if (lePalette != null) {
					int indTransp = lePalette.getTransparentPixel();
					if (indTransp != -1) {
						cod.setTransparent(new Color(lePalette.getRGB(indTransp)));
						cod.setTransparentIndex(indTransp);
					}
				}
				// Disposal 1 leaves each frame on screen, so the transparent, unchanged pixels of
				// the next cropped frame let it show through.
				cod.setDispose(1);
				cod.addFrame(imOptimisee, rectangle);
			}
			else {
				// A single frame is written whole, with its palette's transparent entry when it
				// has one.
				if (decodeur.getFrameCount()==1 && lePalette != null) {
					int indTransp = lePalette.getTransparentPixel();
					if (indTransp != -1) {
						cod.setTransparent(new Color(lePalette.getRGB(indTransp)));
						cod.setTransparentIndex(indTransp);
					}
				}
				cod.addFrame(lImageTransformee);
			}
	    }
        if (decodeur.getFrameCount() > 1) {
      	  System.out.println();
        }
	    // Writes the end of the output after the last frame.
	    cod.finish();
    }

  	protected byte findClosest(int c, int[] palette,int excluding)
  	{
  		if (palette == null) {
  			return -1;
  		}
  		int r = (c>>16) & 0x000000FF;
  		int g = (c>>8) & 0x000000FF;
  		int b = (c) & 0x000000FF;
  		int minpos = 0;
  		int dmin = 256*256*256;
  		for(int i=0; i<palette.length; i++)
  		{
  			byte  pr = (byte)((palette[i]>>16) & 0x000000FF);
  			byte  pg = (byte)((palette[i]>>8) & 0x000000FF);
  			byte  pb = (byte)(palette[i] & 0x000000FF);
  			int dr = r - (pr& 0xFF);
  			int dg = g - (pg& 0xFF);
  			int db = b - (pb& 0xFF);
  			int d = dr*dr + dg*dg + db*db;
  			if (i != excluding && d < dmin) {
  				dmin = d;
  				minpos = i;
  			}
  		}
  		return (byte)minpos;
  	}
  	
    /**
     * Resamples im from largSrc×hautSrc to the target size by weighted area averaging. With ltc
     * set, each averaged colour snaps to its nearest non-transparent palette entry and the result
     * is indexed in ltc; with null ltc it is ARGB. A target pixel whose nearest source pixel is
     * fully transparent becomes the palette's transparent colour, or keeps its colour with alpha
     * cleared.
     */
    public BufferedImage getMyScaledBufferedImage(Image im,
    		int largSrc, int hautSrc, int largeurCible, int hauteurCible,
    		IndexColorModel ltc)
    {
    	double xdensite = largeurCible*1.0/largSrc;
    	double ydensite = hauteurCible*1.0/hautSrc;
    	
    	// Drawing into ARGB gives uniform getRGB access whatever im's type, and keeps the source
    	// alpha for the transparency test below.
    	BufferedImage im_absolu = new BufferedImage(largSrc,hautSrc,BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g2 = im_absolu.createGraphics();
    	g2.drawImage(im,0,0,null);
    	g2.dispose();
    	int col_transparente = 0, indtrns=-1;
    	boolean avecTransparence = false;
    	if (ltc!= null) {
    		indtrns = ltc.getTransparentPixel();
    		if (indtrns==-1) {
    			System.out.println("pas de transparence(2)!");
            } else {
            	col_transparente = ltc.getRGB(indtrns);
            	avecTransparence = true;
            }
    	}
    	
    	BufferedImage imageCible = null;
    	int[] couleurs = null;
    	Hashtable<Integer, Integer> ht_cacheCouleurs = null;
        if (ltc == null) {
        	imageCible = new BufferedImage(largeurCible,hauteurCible,
        			BufferedImage.TYPE_INT_ARGB);
        }
        else {
        	imageCible = new BufferedImage(largeurCible,hauteurCible,
        			BufferedImage.TYPE_BYTE_INDEXED, ltc);
        	couleurs = new int[ltc.getMapSize()];
        	ltc.getRGBs(couleurs);
    		// Maps an averaged colour to its chosen palette colour for the whole call, so repeated
    		// colours skip the palette search.
    		ht_cacheCouleurs = new Hashtable<Integer, Integer>();
        }
    	
    	int[] tableauSrc = im_absolu.getRGB(0,0,largSrc,hautSrc,
    			null,0,largSrc);
    	int[] tableauCible = new int[largeurCible*hauteurCible];
    	for(int x=0; x<largeurCible; x++) 
    	{
    		for(int y=0; y<hauteurCible; y++)
    		{
    			// zone source couverte par le pixel cible, ponderee sur les bords
    	    	double xx = (x+0.5)/xdensite - 0.5;
    	    	double yy = (y+0.5)/ydensite - 0.5;
    	    	double x1 = xx - (1/(2*xdensite));
    	    	double x2 = xx + (1/(2*xdensite));
    	    	double y1 = yy - (1/(2*ydensite));
    	    	double y2 = yy + (1/(2*ydensite));
    	    	// Example halving 4 pixels to 2: for x=0, xdensite=0.5, xx=0.5, x1=-0.5 and
    	    	// x2=1.5, so xmin=0, xmax=2, xmind=1 and xmaxd=0; source pixels 0 and 1 weigh 1
    	    	// and pixel 2 weighs 0.
    	    	int xmin = (int)Math.floor(x1+.5);
    	    	if (xmin<0) xmin = 0;
    	    	int xmax = (int)Math.floor(x2+.5);
    	    	if (xmax>largSrc-1) xmax = largSrc-1;
    	    	int ymin = (int)Math.floor(y1+.5);
    	    	if (ymin<0) ymin = 0;
    	    	int ymax = (int)Math.floor(y2+.5);
    	    	if (ymax>hautSrc-1) ymax = hautSrc-1;
    	    	// Edge weights scale the first and last pixels of the span by how far x1..x2 and
    	    	// y1..y2 reach into them; a pixel that is both first and last gets both factors.
    	    	double xmind = xmin+.5-x1;
    	    	double xmaxd = x2-xmax+.5;
    	    	double ymind = ymin+.5-y1;
    	    	double ymaxd = y2-ymax+.5;
    	    	
    	    	double rsomme = 0;
    	    	double gsomme = 0;
    	    	double bsomme = 0;
    	    	double coeftotal = 0;
    	    	for(int xdecal=xmin; xdecal<=xmax; xdecal++) 
    	    	{
    	    		for(int ydecal=ymin; ydecal<=ymax; ydecal++) 
    	    		{
    	    			int RGB = tableauSrc[ydecal*largSrc + xdecal];
    	    			double coef = 1;
    	    			if (xdecal==xmin) coef*=xmind;
    	    			if (xdecal==xmax) coef*=xmaxd;
    	    			if (ydecal==ymin) coef*=ymind;
    	    			if (ydecal==ymax) coef*=ymaxd;
    	    			rsomme += coef * ((RGB >> 16) & 0xff);
    	    			gsomme += coef * ((RGB >> 8) & 0xff);
    	    			bsomme += coef * ((RGB    ) & 0xff);
    	    			coeftotal += coef;
    	    		}
    	    	}
    	    	
    	    	double rmoyenne = rsomme / coeftotal;
    	    	double gmoyenne = gsomme / coeftotal;
    	    	double bmoyenne = bsomme / coeftotal;
    	    	
    	    	
    	    	// Averages are truncated, not rounded, into 0 to 255.
    	    	int r = (int)rmoyenne;
    	    	int g = (int)gmoyenne;
    	    	int b = (int)bmoyenne;
    	    	
    	    	int RGB = 0xFF000000 | r<<16 | g<<8 | b;
    	    	
    	    	if (ltc != null) {
    	    		// couleur la plus proche dans la palette, hors couleur transparente
    	    		Integer key = Integer.valueOf(RGB);
    	    		Integer val = ht_cacheCouleurs.get(key);
    	    		if (val!=null) {
    	    			RGB = val.intValue();
    	    		}
    	    		else {
    	    			// Linear search over every entry; the first entry at the smallest distance
    	    			// wins, and the transparent index is skipped only when ltc has one.
    	    			long dmin = -1;
    	    			int minpos = -1;
    	    			for(int i=0; i<couleurs.length; i++)
    	    			{
    	    				if (!(avecTransparence && i==indtrns))
    	    				{
    	    					int cp = couleurs[i];
    	    					int cpr = (cp>>16) & 0xFF;
    	    					int cpv = (cp>>8) & 0xFF;
    	    					int cpb = cp & 0xFF;
        	    				long d = (cpr-r)*(cpr-r) + (cpv-g)*(cpv-g) + (cpb-b)*(cpb-b);
        	    				if ((minpos==-1) || (d<dmin)) {
        	    			  		dmin = d;
        	    			  		minpos = i;
        	    			  	}
    	    				}
    	    			}
    	    			// minpos stays -1 only when every entry is skipped, as in a one-entry
    	    			// palette whose single entry is transparent; the averaged colour is then
    	    			// kept and not cached.
    	    			if (minpos!=-1) {
    	    			  	key = Integer.valueOf(RGB);
    	    	    		val = Integer.valueOf(couleurs[minpos]);
    	    			  	ht_cacheCouleurs.put(key, val);    		
        	  				RGB = couleurs[minpos];
    	    			}
        	  	  	}
    	    	}
    	    	
    	    	// Transparency comes from the single source pixel nearest the target centre rather
    	    	// than from an average, and the averaged colour above ignores alpha entirely.
    	    	int pix1 = tableauSrc[(int)Math.round(yy)*largSrc + (int)Math.round(xx)];
    	    	if ((pix1&0xFF000000)==0) {
	    	    	if (avecTransparence) {
	    	    		RGB = col_transparente;
    				}
	    	    	else {
	    	    		RGB = RGB & 0xFFFFFF;
	    	    	}
    	    	}
    	  	  	tableauCible[y*largeurCible + x] = RGB;
   			}
   		}
   		// With ltc set the target is indexed, so setRGB converts each ARGB value through ltc into
   		// an index.
   		imageCible.setRGB(0,0,largeurCible,hauteurCible,
   				tableauCible,0,largeurCible);
   		return imageCible;
    }


    /**
     * Returns a colour model that has a transparent entry. Below 256 entries it prepends one and
     * shifts every colour up one index: 16 entries become 17, index 0 is transparent and old index
     * 5 becomes 6. A full model keeps its colours and marks transparent the lower index of the
     * closest pair, which getMyScaledBufferedImage then no longer matches.
     */
    public IndexColorModel icmTrans(IndexColorModel iccm)
    {
   		IndexColorModel lecm;
    	if (iccm.getMapSize()<256) {
    		// ajout d'une couleur transparente en tete de palette
     		int nouv = iccm.getMapSize()+1;
    		System.out.print("ajout couleur (count="+nouv+")");
            byte[] r = new byte[nouv];
            byte[] v = new byte[nouv];
            byte[] b = new byte[nouv];
            iccm.getReds(r);
            iccm.getGreens(v);
            iccm.getBlues(b);
            for(int i=nouv-1; i>0; i--)
            {
            	r[i]=r[i-1];
            	v[i]=v[i-1];
            	b[i]=b[i-1];
            }
            // Entry 0 is set to white; it is transparency-marked by passing index 0 to the
            // constructor.
            r[0]=(byte)0xFF;
            v[0]=(byte)0xFF;
            b[0]=(byte)0xFF;
            lecm = new IndexColorModel(8,nouv,r,v,b,0);
    	} else {
    		// palette pleine : une des deux couleurs les plus proches devient transparente
    		int taille = iccm.getMapSize();
    		int x1=-1;
    		long dmin = -1;
    		for(int n1=0; n1<taille; n1++)
    		{
    			int c1 = iccm.getRGB(n1);
    			int c1r = (c1>>16) & 0xFF;
    			int c1v = (c1>>8) & 0xFF;
    			int c1b = c1 & 0xFF;
    			for(int n2=n1+1; n2<taille; n2++)
    			{
    				int c2 = iccm.getRGB(n2);
    				int c2r = (c2>>16) & 0xFF;
    				int c2v = (c2>>8) & 0xFF;
    				int c2b = c2 & 0xFF;
    				long d = (c1r-c2r)*(c1r-c2r)+ (c1v-c2v)*(c1v-c2v) + (c1b-c2b)*(c1b-c2b);
    				// Strict comparison keeps the first pair met at the smallest distance;
    				// duplicate colours give 0, and x1 is the lower index of that pair.
    				if (dmin==-1 || d<dmin){
    					dmin=d;
    					x1=n1;
    				}
    			}
    		}
    		byte r[] = new byte[taille];
    		byte v[] = new byte[taille];
    		byte b[] = new byte[taille];
    		iccm.getReds(r);
    		iccm.getGreens(v);
    		iccm.getBlues(b);
    		lecm = new IndexColorModel(iccm.getPixelSize(),taille,r,v,b, x1);
    	}
    	return lecm;
    }


	/**
	 * Crops imCour to what changed since imPred and writes the crop's x, y, width and height into
	 * uneRectangle, which must hold at least four ints. With no previous frame the whole image is
	 * copied into laColorModel, or into ARGB when it is null.
	 */
	public BufferedImage optimiser (BufferedImage imCour
			,BufferedImage imPred
			,int indexCouleurFond
			,IndexColorModel laColorModel
			,boolean appliquerCouleurFond
			,int[] uneRectangle ) throws IOException
		{
		int l = imCour.getWidth();
		int h = imCour.getHeight();
		

		if (imPred==null) {
		  BufferedImage dest;
		  if (laColorModel == null) {
			  dest = new BufferedImage(l,h, BufferedImage.TYPE_INT_ARGB);
		  }
		  else {
		      dest = new BufferedImage(l,h,BufferedImage.TYPE_BYTE_INDEXED, laColorModel);
		  }

		  Graphics2D g = dest.createGraphics();
		  // AlphaComposite.Src replaces destination pixels, alpha included, instead of blending;
		  // it is skipped on Mac OS when the os.version string sorts below 10.5.
		  if (!System.getProperty("os.name").startsWith("Mac OS")||"10.5".compareTo(System.getProperty("os.version"))<=0) {
		  	g.setComposite(AlphaComposite.Src);
		  }
		  g.drawImage(imCour,0,0,null);
		  uneRectangle[0] = 0;
		  uneRectangle[1] = 0;
		  uneRectangle[2] = l; 
		  uneRectangle[3] = h; 
		  return dest;
		}
		else {
			  // rectangle englobant les pixels qui different de l'image precedente
			  int xmin=-1, xmax=-1, ymin=-1, ymax=-1;
			  
			  // Full scan comparing ARGB values; if only (3,5) and (7,2) differ, the box is x 3 to
			  // 7 and y 2 to 5, giving rectangle 3, 2, 5, 4.
			  for (int x=0; x<l; x++)
			  {
				for (int y=0; y<h; y++)
				{
					 if (imCour.getRGB(x,y)!=imPred.getRGB(x,y))
					 {
						 if (xmin==-1 || xmin>x) {
							 xmin = x;
						 }
						 if (ymin==-1 || ymin>y) {
							 ymin = y;
						 }
						 if (xmax==-1 || xmax<x) {
							 xmax = x;
						 }
						 if (ymax==-1 || ymax<y) {
							 ymax = y;
						 }
					}
			  }
			}
			  
			// Identical frames still produce output: a 1×1 crop at the origin whose pixel then
			// turns transparent.
			if (xmin==-1) {
				xmin=0;
				ymin=0;
				xmax=0;
				ymax=0;
			}
				
			int nouvl = xmax-xmin+1;
			int nouvh = ymax-ymin+1;
			
			BufferedImage imEncodee;
			// transpa stays -1 without a transparent palette entry, and unchanged pixels are then
			// marked by clearing their alpha instead.
			int transpa = -1;
			if (laColorModel == null) {
				imEncodee = new BufferedImage(nouvl,nouvh,BufferedImage.TYPE_INT_ARGB);
			}
			else {
				int indTransp = laColorModel.getTransparentPixel();
				if (indTransp != -1) {
					transpa = laColorModel.getRGB(indTransp);
				}
				imEncodee = new BufferedImage(nouvl,nouvh,BufferedImage.TYPE_BYTE_INDEXED,
						laColorModel);
			}

			// pixels inchanges rendus transparents, pixels changes rendus opaques
			int[] pixels = imCour.getRGB(xmin,ymin,nouvl,nouvh,null,0,nouvl);
			for (int x=0; x<nouvl; x++) {
				for (int y=0; y<nouvh; y++)
				{
					int encours = pixels[y*nouvl + x];
					// The full ARGB value is compared, so a pixel with the same colour but
					// different alpha counts as changed.
					if (encours == imPred.getRGB(xmin+x, ymin+y))
					{
						if (transpa==-1) {
							pixels[y*nouvl + x] = encours & 0x00FFFFFF;
						} else {
							pixels[y*nouvl + x] = transpa;
						}
					}
					else if ((encours & 0xFF000000)==0) {
						pixels[y*nouvl + x] = encours | 0xFF000000;
					}
				}
			}
			imEncodee.setRGB(0,0,nouvl,nouvh,pixels,0,nouvl);

			uneRectangle[0] = xmin;
			uneRectangle[1] = ymin;
			uneRectangle[2] = nouvl;
			uneRectangle[3] = nouvh;
			
			return imEncodee;
		}
	}
}
